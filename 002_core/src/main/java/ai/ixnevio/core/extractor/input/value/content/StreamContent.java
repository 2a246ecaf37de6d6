/*
 * Describes a stream value by wrapping the Value of the collection it is built from. It is never
 * reported as filled. Its text form and fingerprint come from that collection value, and equality
 * and hashing compare only that value.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.value.Value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class StreamContent extends Content {

    public static final String TYPE="stream";

    private final Value collectionValue;

    @JsonCreator
    public StreamContent(@JsonProperty("collectionValue") Value collectionValue) {
        this.collectionValue = collectionValue;
    }

    public Value getCollectionValue() {
        return collectionValue;
    }

    @JsonIgnore
    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String toString() {
        // A null collection value gives a null string, not the text "null".
        return collectionValue != null ? collectionValue.toString() : null;
    }

    @Override
    public Content copy() {
        // The new instance wraps the same Value reference.
        return new StreamContent(collectionValue);
    }

    @JsonIgnore
    @Override
    public boolean isFilled() {
        // Constant false, so the reflection variant below is false too, whatever the collection
        // holds.
        return false;
    }

    @JsonIgnore
    @Override
    public boolean isFilledForReflection() {
        return isFilled();
    }

    @Override
    public String buildFingerprint() {
        return collectionValue.buildFingerprint();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StreamContent)) return false;
        StreamContent content = (StreamContent) o;
        return new EqualsBuilder().append(collectionValue, content.collectionValue).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(collectionValue).toHashCode();
    }
}
