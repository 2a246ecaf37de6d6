/*
 * Holds one class's test results for Jackson mapping: the class name plus a list of per-method
 * executions. The list is built up with addTestMethodExecution or restored by Jackson.
 */
package ai.ixnevio.core.execution;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
@JsonPropertyOrder({"fullClassName", "testMethodExecutions"})
public class TestClassExecutionYAML {

    private final String fullClassName;
    private final List<TestMethodExecutionYAML> testMethodExecutions;

    // Jackson reads the method list from the "methods" key and keeps the list it was given.
    @JsonCreator
    private TestClassExecutionYAML(@JsonProperty("fullClassName") String fullClassName,
                                   @JsonProperty("methods") List<TestMethodExecutionYAML> testMethodExecutions) {
        this.fullClassName = fullClassName;
        this.testMethodExecutions = testMethodExecutions;
    }

    // Starts with an empty mutable list so that addTestMethodExecution can append right away.
    public TestClassExecutionYAML(String fullClassName) {
        this.fullClassName = fullClassName;
        this.testMethodExecutions = new ArrayList<>();
    }

    // Appends in call order. It needs a non-null list, which a Jackson-built instance has only if
    // "methods" was present.
    public void addTestMethodExecution(TestMethodExecutionYAML testMethodExecutionYAML) {
        this.testMethodExecutions.add(testMethodExecutionYAML);
    }
}
