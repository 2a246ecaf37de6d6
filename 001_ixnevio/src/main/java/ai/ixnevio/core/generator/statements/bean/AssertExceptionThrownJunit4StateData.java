/*
 * Carries the function name, info text and argument strings for a JUnit 4 exception assertion.
 */
package ai.ixnevio.core.generator.statements.bean;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class AssertExceptionThrownJunit4StateData extends StateData {

    String info;
    String functionName;
    @NonFinal
    @Setter
    List<String> varArgs;

    /**
     * Takes functionName before info, the reverse of the generated all-args constructor; varArgs
     * is a fixed-size list that the setter can replace but nothing can grow.
     */
    public AssertExceptionThrownJunit4StateData(String functionName, String info, String... varArgs) {
        this.info = info;
        this.functionName = functionName;
        this.varArgs = Arrays.asList(varArgs);
    }
}
