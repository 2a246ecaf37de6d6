/*
 * Groups variable statements, path statements and a path identifier for a try/catch block. The
 * constructor stores the lists by reference, so later changes by the caller show through here.
 */
package ai.ixnevio.core.generator.statements.bean;

import ai.ixnevio.core.generator.statements.Statement2;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class TryCatchBlockStateData extends StateData {
    private List<Statement2> variables;
    private List<Statement2> pathStatements;
    private String pathIdentifier;

    public TryCatchBlockStateData(List<Statement2> variables, List<Statement2> pathStatements, String pathIdentifier) {
        this.variables = variables;
        this.pathStatements = pathStatements;
        this.pathIdentifier = pathIdentifier;
    }
}
