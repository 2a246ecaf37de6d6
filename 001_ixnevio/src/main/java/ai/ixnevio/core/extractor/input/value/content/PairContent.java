/*
 * Represents a key/value pair as content whose two halves are Value objects: the key is fixed at
 * construction and the value can be replaced through setValue. Each state query combines the same
 * query on both halves. Being filled needs both halves present and filled, while the
 * private-inner-class and fixed checks need only one half. Jackson builds it from the "key" and
 * "value" properties.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.equals.CompatibilityChecker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class PairContent extends Content {
    public static final String TYPE = "pair";
    private final Value key;
    /**
     * Not final, unlike key, so setValue can swap it after construction; equals and hashCode read
     * it, so changing it alters the hash of a pair already held in a hash-based collection.
     */
    private Value value;

    @JsonCreator
    public PairContent(
            @JsonProperty("key") Value key,
            @JsonProperty("value") Value value) {
        this.key = key;
        this.value = value;
    }

    public Value getKey() {
        return key;
    }

    public Value getValue() {
        return value;
    }

    public void setValue(Value value) {
        this.value = value;
    }

    @Override
    @JsonIgnore
    public String getType() {
        return TYPE;
    }

    @Override
    public Content copy() {
        // Deep copy: each half goes through Value.copy, and a null half stays null instead of
        // failing.
        return new PairContent(key == null ? null : key.copy(), value == null ? null : value.copy());
    }

    @Override
    @JsonIgnore
    public boolean isFilled() {
        // A null half makes the pair unfilled, and thanks to short-circuiting a half's own
        // isFilled is called only when that half is non-null.
        return key != null && key.isFilled() &&
                value != null && value.isFilled();
    }

    @Override
    @JsonIgnore
    public boolean isFilledForReflection() {
        return key != null && key.isFilledForReflection() &&
                value != null && value.isFilledForReflection();
    }

    @Override
    @JsonIgnore
    public boolean hasSomePrivateInnerClassInside() {
        // Either half is enough; for example a null key with a value reporting a private inner
        // class gives true.
        return (key != null && key.isHasSomePrivateInnerClassInside()) ||
                (value != null && value.isHasSomePrivateInnerClassInside());
    }

    @Override
    @JsonIgnore
    public boolean isFixed() {
        // Unlike isFilled this is an OR, so one fixed half marks the whole pair fixed.
        return (key != null && key.isFixed()) || (value != null && value.isFixed());
    }

    // Key is compared with key and value with value.
    @Override
    public boolean isDiffCompatibleWith(Content content, boolean strict) {
        return content instanceof PairContent other
                && CompatibilityChecker.valuesAreDiffCompatible(key, other.key, strict)
                && CompatibilityChecker.valuesAreDiffCompatible(value, other.value, strict);
    }

    @Override
    public String toString() {
        return "PairContent{" +
                "key=" + key +
                ", value=" + value +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses an instanceof pattern, so a subclass instance can compare equal when its key and
        // value match.
        if (o instanceof PairContent p) {
            return new EqualsBuilder()
                    .append(key, p.key)
                    .append(value, p.value)
                    .isEquals();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, keeping the hash consistent with it.
        return new HashCodeBuilder(17, 37)
                .append(key)
                .append(value)
                .toHashCode();
    }

    @Override
    public boolean hasSameContent(Content content) {
        // Any non-pair content, null included, yields false. Otherwise key is checked against key
        // and value against value through the inherited valuesDoNotHasSameContent, negated, and
        // both checks must pass.
        if (content instanceof PairContent otherPair) {
            Value otherKey = otherPair.getKey();
            Value actualKey = this.getKey();
            Value otherValue = otherPair.getValue();
            Value actualValue = this.getValue();
            return !valuesDoNotHasSameContent(otherKey, actualKey) &&
                    !valuesDoNotHasSameContent(otherValue, actualValue);
        }
        return false;
    }
}
