/*
 * Wraps the statements grouped under one assert-all step; the list is stored as given, not copied.
 */
package ai.ixnevio.core.generator.statements.bean;

import ai.ixnevio.core.generator.statements.Statement2;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class AssertAllStateData extends StateData {
    public AssertAllStateData(List<Statement2> statements) {
        this.statements = statements;
    }

    private List<Statement2> statements;
}
