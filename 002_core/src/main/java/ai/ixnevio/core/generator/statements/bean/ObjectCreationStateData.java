/*
 * Holds a final, initially empty list of Statement2 objects that callers fill through
 * getStatements(); the list itself is never replaced.
 */
package ai.ixnevio.core.generator.statements.bean;

import ai.ixnevio.core.generator.statements.Statement2;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class ObjectCreationStateData extends StateData {
    private final List<Statement2> statements = new ArrayList<>();

    @Override
    public String toString() {
        return "ObjectCreationStateData(stms=" + getStatements() + ")";
    }
}
