package ai.ixnevio.core.generator.statements.bean;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality covers only the two fields here, which setters can change after construction.
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class ReadMethodTodoStateData extends StateData {
    private String readMethodName;
    private boolean addToDoForAccessModification;

    public ReadMethodTodoStateData(String readMethodName, boolean addToDoForAccessModification) {
        this.readMethodName = readMethodName;
        this.addToDoForAccessModification = addToDoForAccessModification;
    }
}
