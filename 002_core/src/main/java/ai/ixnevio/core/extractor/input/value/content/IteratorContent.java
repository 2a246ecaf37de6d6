/*
 * Represents an iterator over a collection value, with an index that starts at 0 and only moves
 * forward through increaseIndex. The wrapped collection drives toString and the fill checks. The
 * index is part of equality, hashing and the fingerprint, so advancing it changes all three.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.value.Value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class IteratorContent extends Content {
    
    public static final String TYPE = "iterator";
    private final Value collectionValue;
    /**
     * Not read from JSON, since the getter is ignored and the constructor sets 0, so every
     * deserialized or newly built iterator starts at the first position.
     */
    private int index;
    
    @JsonCreator
    public IteratorContent(@JsonProperty("collectionValue") Value collectionValue) {
        this.collectionValue = collectionValue;
        this.index = 0;
    }
    
    @JsonIgnore
    public int getIndex() {
		return index;
	}
    
    public void increaseIndex() {
    	// Because index feeds hashCode, an instance advanced while held in a hash-based collection
    	// will no longer be found under its old hash.
    	index++;
    }
    
    @Override
    @JsonIgnore
    public String getType() {
        return IteratorContent.TYPE;
    }

    @Override
    public String toString() {
        // Returns null when there is no wrapped collection.
        return collectionValue != null ? collectionValue.toString() : null;
    }

	@Override
	public Content copy() {
		// The new instance goes through the constructor, so the copy starts again at index 0
		// whatever this iterator's position.
		return new IteratorContent(this.collectionValue.copy());
	}

	@Override
	@JsonIgnore
	public boolean isFilled() {
		return this.collectionValue != null && this.collectionValue.isFilled();
	}
	
	@Override
	@JsonIgnore
	public boolean isFilledForReflection() {
		return this.collectionValue != null && this.collectionValue.isFilledForReflection();
	}

	@Override
    public String buildFingerprint() {

        // The current position prefixes the collection fingerprint, e.g. index 2 gives "[2]"
        // followed by it.
        return "[%s]%s".formatted(this.index, this.collectionValue.buildFingerprint());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof IteratorContent iteratorContent) {
            return new EqualsBuilder()
                    .append(collectionValue, iteratorContent.collectionValue)
                    .append(index, iteratorContent.index)
                    .isEquals();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).
                append(collectionValue).
                append(index).
                toHashCode();
    }

	public Value getCollectionValue() {
		return collectionValue;
	}
}
