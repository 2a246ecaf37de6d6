/*
 * Wraps a single collection value to represent a stream. It never counts as filled, and the
 * reflection check delegates to the same rule, while fixedness and compatibility come only from
 * the wrapped value. Copies share the wrapped value.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.equals.CompatibilityChecker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@EqualsAndHashCode(callSuper = true)
public class StreamContent extends Content {
    public static final String TYPE = "stream";

    @Getter
    private final Value collectionValue;

    @JsonCreator
    public StreamContent(@JsonProperty("collectionValue") Value collectionValue){
        this.collectionValue = collectionValue;
    }

    @JsonIgnore
    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String toString() {
        // Returns a null reference, not the text "null", when there is no collection value.
        return  collectionValue != null ? collectionValue.toString() : null;
    }

    @Override
    public StreamContent copy() {
        // The wrapped Value is shared, not copied, so changes to it show in both instances.
        return new StreamContent(collectionValue);
    }

    @Override
    @JsonIgnore
    public boolean isFilled() {
        // Always false, whatever the wrapped value holds; isFilledForReflection returns this same
        // result.
        return false;
    }

    @Override
    @JsonIgnore
    public boolean isFixed() {
        return collectionValue != null && collectionValue.isFixed();
    }

    @Override
    @JsonIgnore
    public boolean isFilledForReflection() {
        return isFilled();
    }

    @Override
    public boolean isDiffCompatibleWith(Content content, boolean strict) {
        if(content instanceof StreamContent other){
            // Only the wrapped values are compared; a non-stream content gives false.
            return CompatibilityChecker.valuesAreDiffCompatible(collectionValue,other.collectionValue, strict);
        }
        return false;
    }
}
