/*
 * Immutable content holding an error message and an integer status, read from JSON through its
 * creator.
 */
package ai.ixnevio.core.extractor.input.value.content;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ResultErrorMvcTestTemplateContent extends Content {
    public static final String TYPE = "result-error-mvc-test-template";

    private final String messageResultError;

    private final int status;

    @JsonCreator
    public ResultErrorMvcTestTemplateContent(
            @JsonProperty("messageResultError") String messageResultError,
            @JsonProperty("status") int status) {
        this.messageResultError = messageResultError;
        this.status = status;
    }

    public String getMessageResultError() {
        return messageResultError;
    }

    public int getStatus() {
        return status;
    }

    @Override
    @JsonIgnore
    public String getType() {
        return TYPE;
    }

    @Override
    public String toString() {
        return "ResultErrorMvcTestTemplateContent{" +
                "messageResultError='" + messageResultError + '\'' +
                ", status=" + status +
                '}';
    }

    @Override
    @JsonIgnore
    public boolean isFilled() {
        // Always filled, whatever the message or status, and isFilledForReflection reuses this
        // answer.
        return true;
    }

    @Override
    @JsonIgnore
    public boolean isFilledForReflection() {
        return isFilled();
    }

    @Override
    public String buildFingerprint() {
        // The fingerprint is a fixed constant that does not depend on the message or status, so
        // instances cannot be told apart by it.
        return "";
    }

    @Override
    public Content copy() {
        // Both fields are immutable, a String and an int, so passing them to a new instance yields
        // an independent copy.
        return new ResultErrorMvcTestTemplateContent(messageResultError, status);
    }

}
