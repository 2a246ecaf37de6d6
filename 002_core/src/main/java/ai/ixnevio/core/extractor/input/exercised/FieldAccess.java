/*
 * Wraps the single Value returned by a field read so it can be compared, hashed, fingerprinted and
 * copied in place. InputParameter holds one as its optional fieldAccess and fills its return value
 * with suggested values.
 */
package ai.ixnevio.core.extractor.input.exercised;

import ai.ixnevio.core.extractor.input.value.Value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class FieldAccess {

    private Value returnValue;

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof FieldAccess) {
            FieldAccess that = (FieldAccess) o;
            return Objects.equals(this.returnValue, that.returnValue);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(returnValue);
    }

    @JsonCreator
    public FieldAccess(@JsonProperty("value") final Value returnValue) {
        this.returnValue = returnValue;
    }

    public String buildFingerprint() {
        return "%s".formatted(this.returnValue.buildFingerprint());
    }

    /**
     * Overwrites this instance's Value in place from other and returns this. returnValue must be
     * non-null on both objects.
     */
    public FieldAccess copy(final ClassLoader classLoader, final FieldAccess other, final boolean keepContent) {
        this.returnValue.copy(classLoader, other.returnValue, keepContent);
        return this;
    }

    public Value getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(final Value returnValue) {
        this.returnValue = returnValue;
    }
}
