/*
 * Describes a static method call by object name, simple class name, function name and arguments,
 * and inherits the statement list of ObjectCreationStateData.
 */
package ai.ixnevio.core.generator.statements.bean;

import java.util.Arrays;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class StaticMethodStateData extends ObjectCreationStateData {
    private String objectName;
    private String simpleClassName;
    private String functionName;
    private List<String> varArgs;

    // Joined var args; also what equals, hashCode and toString compare and print
    public String getVarArgs() {
        // The join has no separator, so ["a", "b"] becomes "ab".
        return String.join("", varArgs);
    }

    public StaticMethodStateData(String objectName, String simpleClassName, String functionName, String... varArgs) {
        this.objectName = objectName;
        this.simpleClassName = simpleClassName;
        this.functionName = functionName;
        this.varArgs = Arrays.asList(varArgs);
    }
}
