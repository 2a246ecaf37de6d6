/*
 * Carries a read method name and a flag for a to-do about access modification; the constructor
 * argument addTodoForAccessModifier sets that flag field.
 */
package ai.ixnevio.core.generator.statements.bean;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class ReadMethodTodoStateData extends StateData {

    private String readMethodName;

    private boolean addToDoForAccessModification;

    public ReadMethodTodoStateData(String readMethodName, boolean addTodoForAccessModifier) {
        this.readMethodName = readMethodName;
        this.addToDoForAccessModification = addTodoForAccessModifier;
    }
}
