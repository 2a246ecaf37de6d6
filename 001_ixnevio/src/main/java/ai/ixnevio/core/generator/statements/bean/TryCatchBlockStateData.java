/*
 * Holds one try/catch block's variable statements, path statements and path identifier, which the
 * constructor sets. Lombok generates accessors, setters and equals/hashCode that include the
 * StateData superclass.
 */
package ai.ixnevio.core.generator.statements.bean;

import ai.ixnevio.core.generator.statements.TestStatement;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class TryCatchBlockStateData extends StateData {

    private List<TestStatement> variables;

    private List<TestStatement> pathStatements;

    private String pathIdentifier;

    public TryCatchBlockStateData(List<TestStatement> variables, List<TestStatement> pathStatements, String pathIdentifier) {
        this.variables = variables;
        this.pathStatements = pathStatements;
        this.pathIdentifier = pathIdentifier;
    }

}
