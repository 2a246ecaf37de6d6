package ai.ixnevio.core.input.yaml.variables;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Why the path of a test could not be solved: the failure type (a PathFailureReason reason), the
 * source and line where it happened, and details for the user.
 */
@Data
public class TestFailureYaml {
    private final String type;
    private final String source;
    private final Integer lineNumber;
    private final String details;

    /**
     * Jackson builds instances through this constructor because the fields are final.
     */
    @JsonCreator
    public TestFailureYaml(@JsonProperty("type") String type, @JsonProperty("source") String source,
            @JsonProperty("lineNumber") Integer lineNumber, @JsonProperty("details") String details) {
        this.type = type;
        this.source = source;
        this.lineNumber = lineNumber;
        this.details = details;
    }
}
