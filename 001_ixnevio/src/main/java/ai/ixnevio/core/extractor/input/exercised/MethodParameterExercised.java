package ai.ixnevio.core.extractor.input.exercised;

import ai.ixnevio.core.extractor.input.parameter.MapUuidValue;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.equals.CompatibilityChecker;

import java.util.Objects;

/**
 * An argument of a dependency method call ({@link MethodExercised}). In JSON only the uuid is
 * written (inside the method expression), and loadValues turns it back into a Value.
 */
public class MethodParameterExercised {

    private Value value;

    private String valueUuid;

    public MethodParameterExercised(Value value) {
        this.value = value;
    }

    public MethodParameterExercised(String valueUuid) {
        this.valueUuid = valueUuid;
    }

    public Value getValue() {
        return value;
    }

    public void setValue(Value value) {
        this.value = value;
    }

    // Derived from value when it is loaded, else the uuid read from JSON.
    public String getValueUuid() {
        return value == null ? valueUuid : value.getUuid();
    }

    public String getParameterType() {
        return value == null ? null : value.getValueType();
    }

    public MethodParameterExercised copy() {
        return value == null ? new MethodParameterExercised(valueUuid) : new MethodParameterExercised(value.copy());
    }

    // Copies into this instance's existing value in place, so value must already be set.
    public MethodParameterExercised copy(MethodParameterExercised other, boolean keepSuggested) {
        value.copy(other.value, keepSuggested);
        return this;
    }

    public void loadValues(MapUuidValue mapUuidValue) {
        this.value = mapUuidValue.getValue(this.valueUuid);
    }

    public boolean isDiffCompatibleWith(MethodParameterExercised other, boolean strict) {
        return CompatibilityChecker.valuesAreDiffCompatible(value, other.value, strict);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof MethodParameterExercised that && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return "MethodParameterExercised(" + getValueUuid() + ")";
    }
}
