/*
 * Carries the function name, info text and argument strings for a JUnit 4 thrown-exception
 * assertion.
 */
package ai.ixnevio.core.generator.statements.bean;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
public class AssertExceptionThrownJunit4StateData extends StateData {
    /**
     * This varargs form takes functionName before info, unlike the Lombok constructor, which
     * follows field order; Arrays.asList gives a fixed-size list backed by the array.
     */
    public AssertExceptionThrownJunit4StateData(String functionName, String info, String... varArgs) {
        this.info = info;
        this.functionName = functionName;
        this.varArgs = Arrays.asList(varArgs);
    }

    private final String info;
    private final String functionName;
    private List<String> varArgs;
}
