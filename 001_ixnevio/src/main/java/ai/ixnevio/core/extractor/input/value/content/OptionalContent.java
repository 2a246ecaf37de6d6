/*
 * Wraps one Value as the content of a java.util.Optional and hands almost every check to that
 * value. Jackson builds it from the "value" property, and update can replace the value later. When
 * no value is set, the fill and private-inner-class checks return false instead of failing.
 * Equality, hashing and copying all rest on the wrapped value alone.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.equals.CompatibilityChecker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Content for java.util.Optional wrapping a single value. The target is always
 * "java.util.Optional".
 */
public class OptionalContent extends ObjectContent{
    /**
     * The type tag returned by getType; getType is marked JsonIgnore, so Jackson does not write it
     * as a property.
     */
    public static final String TYPE = "optional";
    /**
     * Stays null when the no-argument constructor is used, until update sets it.
     */
    private Value value;

    @JsonCreator
    public OptionalContent(@JsonProperty("value") Value value) {
        super("java.util.Optional");
        this.value = value;
    }

    /**
     * This leaves value null. Until update is called, isFilled, isFilledForReflection and
     * hasSomePrivateInnerClassInside all return false.
     */
    public OptionalContent() {
        super("java.util.Optional");
    }

    public Value getValue() {
        return value;
    }

    @Override
    @JsonIgnore
    public String getType() {
        return TYPE;
    }

    public static OptionalContent create(Value value) {
        return new OptionalContent(value);
    }

    /**
     * Replaces the wrapped value in place; copies made earlier keep their own value.
     */
    public void update(Value value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Returns the wrapped value's text, or null when no value is set.
        return value != null ? value.toString() : null;
    }

    @Override
    public boolean hasSomePrivateInnerClassInside() {
        return value != null && value.isHasSomePrivateInnerClassInside();
    }

    @Override
    public Content copy() {
        // The copy gets value.copy() rather than the same reference, so a later update on either
        // object leaves the other unchanged.
        return new OptionalContent(value != null ? value.copy() : null);
    }

    @Override
    @JsonIgnore
    public boolean isFilled() {
        if (value != null) {
            return value.isFilled();
        }

        return false;
    }

    @Override
    @JsonIgnore
    public boolean isFilledForReflection() {
        if (value != null) {
            return value.isFilledForReflection();
        }

        return false;
    }

    @Override
    @JsonIgnore
    public boolean isFixed() {
        // True when the wrapped value is fixed, or when the inherited ObjectContent check says so.
        return (value != null && value.isFixed()) || super.isFixed();
    }

    @Override
    public boolean isDiffCompatibleWith(Content content, boolean strict) {
        // The other content must be an OptionalContent and pass the parent's check before the two
        // wrapped values are compared.
        return content instanceof OptionalContent other
                && super.isDiffCompatibleWith(other, strict)
                && CompatibilityChecker.valuesAreDiffCompatible(value, other.value, strict);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof OptionalContent oc) {
            // Only the wrapped value is compared, and two null values count as equal.
            return new EqualsBuilder()
                    .append(value, oc.value)
                    .isEquals();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal instances get equal hashes.
        return new HashCodeBuilder(17, 37)
                .append(value)
                .toHashCode();
    }

    @Override
    @JsonIgnore
    public List<ParameterExercised> getParameters() {
        // The wrapped value is not exposed as a parameter; this always returns an immutable empty
        // list.
        return List.of();
    }
}
