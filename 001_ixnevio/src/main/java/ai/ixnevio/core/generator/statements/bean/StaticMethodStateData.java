/*
 * Statement data for a static function call: object name, class name, function name and arguments.
 * It inherits the statement list of ObjectCreationStateData, and its arguments are exposed as one
 * joined string rather than as a list.
 */
package ai.ixnevio.core.generator.statements.bean;

import java.util.Arrays;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class StaticMethodStateData extends ObjectCreationStateData {

    private String objectName;

    private String simpleClassName;

    private String functionName;

    private List<String> varArgs;

    // the arguments joined without a separator
    public String getVarArgs() {
        // Because this method exists, Lombok generates no getVarArgs of its own; ["a", ", ", "b"]
        // yields "a, b".
        return String.join("", varArgs);
    }

    public StaticMethodStateData(String objectName, String simpleClassName, String functionName, String... varArgs) {
        this.objectName = objectName;
        this.simpleClassName = simpleClassName;
        this.functionName = functionName;
        // Arrays.asList gives a fixed-size list backed by the varargs array.
        this.varArgs = Arrays.asList(varArgs);
    }
}
