/*
 * Wraps a collection value together with a position counter, so that an iterator over that
 * collection can be held as content. The filled, fixed and value-listing queries all pass through
 * to the wrapped value. When that value is null, they answer false or fall back to the parent's
 * result. The index is left out of JSON and is set to zero by the constructor, so deserializing or
 * copying an iterator always starts at zero. Only increaseIndex moves it forward.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.equals.CompatibilityChecker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@EqualsAndHashCode(callSuper = true)
public class IteratorContent extends Content {
    public final static String TYPE = "iterator";

    @Getter
    private final Value collectionValue;

    /**
     * Lombok's generated equals and hashCode include this field, so each increaseIndex call
     * changes both equality and the hash code.
     */
    private int index;

    @JsonCreator
    public IteratorContent(@JsonProperty("collectionValue") Value collectionValue) {
        this.collectionValue = collectionValue;
        index = 0;
    }

    @JsonIgnore
    public int getIndex() {
        return index;
    }

    public void increaseIndex() {
        index++;
    }

    @Override
    @JsonIgnore
    public String getType() {
        return TYPE;
    }

    @Override
    public String toString() {
        // A null collection prints as an empty string instead of "null".
        return collectionValue != null ? collectionValue.toString() : "";
    }

    @Override
    public IteratorContent copy() {
        // The copy goes through the constructor, so its index is zero even when this iterator has
        // already advanced.
        return new IteratorContent(collectionValue.copy());
    }

    @Override
    @JsonIgnore
    public boolean isFilled() {
        return collectionValue != null && collectionValue.isFilled();
    }

    @Override
    @JsonIgnore
    public boolean isFilledForReflection() {
        return collectionValue != null && collectionValue.isFilledForReflection();
    }

    @JsonIgnore
    @Override
    public List<Value> getAllValues() {
        if(collectionValue != null) {
            return collectionValue.getAllValues();
        }
        // With no collection value, the parent's value list is used instead of an empty one made
        // here.
        return super.getAllValues();
    }

    @JsonIgnore
    @Override
    public List<Value> getAllValuesFromContentAndSuggestedContent() {
        if(collectionValue != null) {
            return collectionValue.getAllValuesFromContentAndSuggestedContent();
        }
        return super.getAllValuesFromContentAndSuggestedContent();
    }

    @Override
    public boolean isDiffCompatibleWith(Content content, boolean strict) {
        if(content instanceof IteratorContent) {
            IteratorContent other = (IteratorContent) content;
            // Positions must match exactly. For example, iterators at index 2 and index 3 are
            // never compatible, even over the same collection.
            return Objects.equals(index, other.index)
                    && CompatibilityChecker.valuesAreDiffCompatible(collectionValue, other.collectionValue, strict);
        }
        return false;
    }

    @JsonIgnore
    @Override
    public boolean isFixed() {
        return collectionValue != null && collectionValue.isFixed();
    }
}
