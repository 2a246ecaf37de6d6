package ai.ixnevio.core.extractor.input.parameter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Why a path could not be solved: the reason (an ExpressionCreatorFailureReasons name), the source
 * code and line where it happened, and details for the user.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PathFailureReason {

    private final String reason;
    private final String source;
    private final Integer lineNumber;
    private final String details;

    @JsonCreator
    public PathFailureReason(@JsonProperty("reason") String reason,
                             @JsonProperty("source") String source,
                             @JsonProperty("lineNumber") Integer lineNumber,
                             @JsonProperty("details") String details) {
        this.reason = reason;
        this.source = source;
        this.lineNumber = lineNumber;
        this.details = details;
    }
}
