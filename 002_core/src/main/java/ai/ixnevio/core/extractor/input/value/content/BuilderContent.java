/*
 * Represents an object produced through a builder for a target class, holding the property values
 * in the ObjectContent property map. Fill checks look at every property, equality and hashing use
 * target plus properties, and the fingerprint and toString use the target alone. Parameters are
 * always reported as an empty list.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.Value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BuilderContent extends ObjectContent {
    public static final String TYPE = "builder";

    @JsonCreator
    public BuilderContent(@JsonProperty("target") String target, @JsonProperty("properties") Map<String, Value> properties) {
        // A null property map from JSON or a caller is swapped for an empty HashMap before it
        // reaches the superclass.
        super(target, (properties == null) ? new HashMap<>() : properties);
    }

    @Override
    @JsonIgnore
    public boolean isFilled() {
        // An empty property map counts as filled, because allMatch over no elements is true.
        return (getPropertiesMap() != null) && getPropertiesMap().values().stream().allMatch(Value::isFilled);
    }

    @Override
    @JsonIgnore
    public boolean isFilledForReflection() {
        return (getPropertiesMap() != null) && getPropertiesMap().values().stream().allMatch(Value::isFilledForReflection);
    }

    @Override
    public String buildFingerprint() {
        // Properties are left out, so two builders for the same target share a fingerprint even
        // with different values, e.g. target "a.B" gives "builder a.B".
        return "%s %s".formatted(BuilderContent.TYPE, getTarget());
    }

    @Override
    @JsonIgnore
    public String getType() {
        return BuilderContent.TYPE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof BuilderContent builderContent) {
            return new EqualsBuilder()
                    .append(getTarget(), builderContent.getTarget())
                    .append(getPropertiesMap(), builderContent.getPropertiesMap())
                    .isEquals();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(getTarget())
                .append(getPropertiesMap())
                .toHashCode();
    }

    @Override
    public String toString() {
        return "BuilderContent{" + "target='" + getTarget() + '\'' + '}';
    }

	@Override
	public Content copy() {
		final Map<String, Value> map = new HashMap<>();
        // Entries whose value is null are dropped rather than copied, so a copy of a map with a
        // null entry lacks that key and is not equal to the original.
        getPropertiesMap().forEach( (k,v) -> {
            if(v != null)
                map.put(k, v.copy());
        });
        return new BuilderContent(getTarget(), map);
	}

	@Override
	@JsonIgnore
	public List<ParameterExercised> getParameters() {
		// Returns an immutable empty list, so callers cannot add parameters through it.
		return List.of();
	}
}
