/*
 * Holds an error message and an integer status as Content. It is always considered filled and
 * never fixed, and it is compatible only with another instance of the same type that carries an
 * equal message and the same status.
 */
package ai.ixnevio.core.extractor.input.value.content;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ResultErrorMvcTestTemplateContent extends Content {
    public static final String TYPE = "result-error-mvc-test-template";

    /**
     * Both fields are final and hold immutable values, so copy simply builds a new instance from
     * the same message and status.
     */
    private final String messageResultError;
    private final int status;

    @JsonCreator
    public ResultErrorMvcTestTemplateContent(@JsonProperty("messageResultError") String messageResultError,
                                             @JsonProperty("status") int status) {
        this.messageResultError = messageResultError;
        this.status = status;
    }

    @Override
    @JsonIgnore
    public String getType() {
        return TYPE;
    }

    @Override
    @JsonIgnore
    public boolean isFilled() {
        return true;
    }

    @Override
    @JsonIgnore
    public boolean isFixed() {
        return false;
    }

    @Override
    @JsonIgnore
    public boolean isFilledForReflection() {
        return isFilled();
    }

    @Override
    public ResultErrorMvcTestTemplateContent copy() {
        return new ResultErrorMvcTestTemplateContent(messageResultError, status);
    }

    @Override
    public boolean isDiffCompatibleWith(Content content, boolean strict) {
        if (content instanceof ResultErrorMvcTestTemplateContent other) {
            // A null message matches only another null message.
            return Objects.equals(messageResultError, other.messageResultError) && status == other.status;
        }
        return false;
    }
}
