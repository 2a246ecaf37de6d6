/*
 * Pairs a target method name with the test path results run against it. Jackson reads and writes
 * it with targetMethod first, then tests.
 */
package ai.ixnevio.core.execution;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

import lombok.Getter;

@Getter
@JsonPropertyOrder({"targetMethod", "tests"})
public class TestMethodExecutionYAML {


    private final String targetMethod;


    private final List<TestPathExecutionYAML> tests;


    // Keeps the given list as it is, and no method here adds to it.
    @JsonCreator
    public TestMethodExecutionYAML(@JsonProperty("targetMethod") String targetMethod,
                                   @JsonProperty("tests") List<TestPathExecutionYAML> tests) {
        this.targetMethod = targetMethod;
        this.tests = tests;
    }

}
