/*
 * Records one test path's outcome: its name, status, result value, failure reasons, failure line,
 * and a creation time in epoch milliseconds. The public constructor fills in defaults for a new
 * result, while the private Jackson creator restores every field as stored. Every field except
 * testName has a setter, so a result can be updated after it is created.
 */
package ai.ixnevio.core.execution;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.time.Instant;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonPropertyOrder({"testName", "testExecutionStatus", "resultValue",
        "pathFailureReasons", "timestamp"})
public class TestPathExecutionYAML {

    private final String testName;

    private String testExecutionStatus;

    private String resultValue;

    // Left out of the output when null, so a result without a reasons list has no such key.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<String> pathFailureReasons;

    private long timestamp;

    // It is not in the property order, so Jackson writes it after the listed fields.
    private Integer failureLineNumber;

    // Restores the stored timestamp instead of taking the current time.
    @JsonCreator
    private TestPathExecutionYAML(@JsonProperty("testName") String testName,
                                  @JsonProperty("testExecutionStatus") String testExecutionStatus,
                                  @JsonProperty("resultValue") String resultValue,
                                  @JsonProperty("pathFailureReasons") List<String> pathFailureReasons,
                                  @JsonProperty("timestamp") long timestamp,
                                  @JsonProperty("failureLineNumber") Integer failureLineNumber) {
        this.testName = testName;
        this.testExecutionStatus = testExecutionStatus;
        this.resultValue = resultValue;
        this.pathFailureReasons = pathFailureReasons;
        this.timestamp = timestamp;
        this.failureLineNumber = failureLineNumber;
    }

    public TestPathExecutionYAML(String testName, String testExecutionStatus, List<String> failureReason,
                                 String resultValue, Integer failureLineNumber) {
        this.testName = testName;
        // A null status becomes "CREATED". In this constructor the reasons list comes before
        // resultValue in the parameter order.
        this.testExecutionStatus = testExecutionStatus != null ? testExecutionStatus : "CREATED";
        this.pathFailureReasons = failureReason;
        this.resultValue = resultValue;
        this.timestamp = Instant.now().toEpochMilli();
        this.failureLineNumber = failureLineNumber;
    }

}
