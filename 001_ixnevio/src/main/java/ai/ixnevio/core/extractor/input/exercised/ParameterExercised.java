package ai.ixnevio.core.extractor.input.exercised;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.equals.CompatibilityChecker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A named argument passed when a value is built: a constructor, factory or collection parameter.
 * Unlike {@link MethodParameterExercised}, the value itself is written to JSON, not only its uuid.
 */
@Getter
@EqualsAndHashCode
@JsonPropertyOrder({"name", "value"})
public class ParameterExercised {

    private final String name;

    @Setter
    private Value value;

    @JsonCreator
    public ParameterExercised(@JsonProperty("name") String name, @JsonProperty("value") Value value) {
        this.name = name;
        this.value = value;
    }

    @JsonIgnore
    public String getParameterType() {
        return value == null ? null : value.getValueType();
    }

    @JsonIgnore
    public String getValueUuid() {
        return value == null ? null : value.getUuid();
    }

    public ParameterExercised copy() {
        return new ParameterExercised(name, value == null ? null : value.copy());
    }

    // Copies into this instance's existing value in place, so value must already be set.
    public ParameterExercised copy(ParameterExercised other, boolean keepSuggested) {
        value.copy(other.value, keepSuggested);
        return this;
    }

    // Names are not compared: a parameter read back from YAML is named after its uuid.
    public boolean isCompatibleWith(ParameterExercised other, boolean strict) {
        return CompatibilityChecker.valuesAreDiffCompatible(value, other.value, strict);
    }

    @Override
    public String toString() {
        return (value == null ? null : value.getValueType()) + " " + name;
    }
}
