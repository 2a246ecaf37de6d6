/*
 * Pairs a Value with the name of the stream method that produced it, as a Content subtype whose
 * getType reports a fixed TYPE string. Jackson builds instances through the annotated constructor
 * from the "methodName" and "value" properties, and the getType and filled/fixed getters are
 * excluded from serialization. Copying and the filled and fixed checks delegate to the wrapped
 * value. Equality, hashing and diff compatibility all compare both the method name and the value.
 * A static builder offers a fluent alternative to the constructor.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.equals.CompatibilityChecker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A value produced by calling a named method on an input stream.
 */
public class InputStreamContentValue extends Content{

    /**
     * Returned by getType for every instance, so any subclass reports this same type unless it
     * overrides getType.
     */
    public static final String TYPE = "inputStreamContentValue";
    private String methodName;
    private Value value;

    @JsonCreator
    public InputStreamContentValue(@JsonProperty("methodName") String methodName,
                                   @JsonProperty("value") Value value) {
        this.methodName = methodName;
        this.value = value;
    }

    public String getMethodName() {
        return methodName;
    }

    public Value getValue() {
        return value;
    }

    @Override
    @JsonIgnore
    public String getType() {
        return InputStreamContentValue.TYPE;
    }

    /**
     * Yields null rather than text when the wrapped value is not filled, so callers must handle
     * null.
     */
    @Override
    public String toString() {
		return value.isFilled() ? value.toString() : null;
    }

	@Override
	public Content copy() {
		// Requires a non-null value, since copy and the filled checks call it directly.
		return new InputStreamContentValue(this.methodName, this.value.copy());
	}

	@Override
	@JsonIgnore
	public boolean isFilled() {
		return this.value.isFilled();
	}
	
	@Override
	@JsonIgnore
	public boolean isFilledForReflection() {
		return this.value.isFilledForReflection();
	}

	@Override
	@JsonIgnore
	public boolean isFixed() {
		// A null value makes this report not fixed, whereas isFilled and isFilledForReflection
		// dereference the value directly.
		return this.value != null && this.value.isFixed();
	}

	// The same method must be called on the stream and the values read must be compatible.
	@Override
	public boolean isDiffCompatibleWith(Content content, boolean strict) {
		// A null argument or any other Content type fails the pattern match and yields false;
		// Objects.equals treats two null method names as equal.
		return content instanceof InputStreamContentValue other
				&& Objects.equals(this.methodName, other.methodName)
				&& CompatibilityChecker.valuesAreDiffCompatible(this.value, other.value, strict);
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because this is an instanceof check, a subclass instance can compare equal;
        // EqualsBuilder treats two null fields as equal.
        if (o instanceof InputStreamContentValue inputStreamContentValue) {
            return new EqualsBuilder()
                    .append(methodName, inputStreamContentValue.methodName)
                    .append(value, inputStreamContentValue.value)
                    .isEquals();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so objects that are equal also get
        // equal hash codes.
        return new HashCodeBuilder(17, 37).
                append(methodName).
                append(value).toHashCode();
    }

    public static InputStreamContentValueBuilder builder() {
        return new InputStreamContentValueBuilder();
    }

    /**
     * Fluent builder. Fields left unset reach the constructor as null.
     */
    public static class InputStreamContentValueBuilder {
        private String methodName;
        private Value value;

        InputStreamContentValueBuilder() {
        }

        public InputStreamContentValueBuilder methodName(String methodName) {
            this.methodName = methodName;
            return this;
        }

        public InputStreamContentValueBuilder value(Value value) {
            this.value = value;
            return this;
        }

        public InputStreamContentValue build() {
            return new InputStreamContentValue(methodName, value);
        }

        @Override
        public String toString() {
            // Shows the fields set so far, and an unset field prints as null.
            return "InputStreamContentValue.InputStreamContentValueBuilder(methodName=" + this.methodName + ", value=" + this.value + ")";
        }
    }
}
