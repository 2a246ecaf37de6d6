/*
 * Describes an object built through a builder. Setter-style properties are kept in the inherited
 * ObjectContent properties map, and builder-method properties in a map of their own. A missing map
 * from JSON becomes an empty HashMap, so both checks and copies can iterate without null handling.
 * Filled checks need every value in both maps. It is fixed if any builder property or the
 * inherited content is fixed. Value listing joins the two maps through the inherited helpers.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.common.util.CollectionsUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.equals.CompatibilityChecker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Getter
public class BuilderContent extends ObjectContent {
    public static final String TYPE = "builder";
    /**
     * Never null after construction, since the constructor swaps a null for an empty map.
     */
    private final Map<String, Value> builderProperties;

    @JsonCreator
    public BuilderContent(
            @JsonProperty("target") String target,
            @JsonProperty("properties") Map<String, Value> setterProperties,
            @JsonProperty("builderProperties") Map<String, Value> builderProperties) {
        // The setter map is defaulted before it reaches the superclass, so the inherited map is
        // also non-null.
        super(
                target,
                setterProperties == null ? new HashMap<>() : setterProperties
        );
        this.builderProperties = builderProperties == null ? new HashMap<>() : builderProperties;
    }

    @Override
    @JsonIgnore
    public boolean isFilled() {
        // Both maps must be fully filled; with both empty, allMatch is true on each and the
        // content counts as filled.
        return getPropertiesMap() != null && getPropertiesMap().values().stream().allMatch(Value::isFilled) &&
                getBuilderProperties() != null && getBuilderProperties().values().stream().allMatch(Value::isFilled);
    }

    @Override
    @JsonIgnore
    public boolean isFixed() {
        // One fixed builder property is enough, before the inherited check is tried.
        return builderProperties.entrySet().stream().anyMatch(cp -> cp.getValue().isFixed()) || super.isFixed();
    }

    @Override
    @JsonIgnore
    public boolean isFilledForReflection() {
        return getPropertiesMap() != null && getPropertiesMap().values().stream().allMatch(Value::isFilledForReflection) &&
                getBuilderProperties() != null && getBuilderProperties().values().stream().allMatch(Value::isFilledForReflection);
    }

    @Override
    @JsonIgnore
    public String getType() {
        return TYPE;
    }

    @Override
    public BuilderContent copy() {
        final Map<String, Value> setterPropertiesMapCopy = new HashMap<>();
        getPropertiesMap().forEach((s, value) -> {
            // Null entries are dropped rather than copied, so the copy can hold fewer keys than
            // the source.
            if (value != null) {
                setterPropertiesMapCopy.put(s, value.copy());
            }
        });
        final Map<String, Value> builderPropertiesMap = new HashMap<>();
        getBuilderProperties().forEach((s, value) -> {
            if (value != null) {
                builderPropertiesMap.put(s, value.copy());
            }
        });
        return new BuilderContent(getTarget(), setterPropertiesMapCopy, builderPropertiesMap);
    }

    @Override
    @JsonIgnore
    public List<ParameterExercised> getParameters() {
        // Overrides the inherited parameter list with an empty one.
        return List.of();
    }

    @Override
    @JsonIgnore
    public List<Value> getAllValues() {
        // Setter values come first, followed by builder values.
        return CollectionsUtil.joinLists(getValues(getPropertiesMap()), getValues(getBuilderProperties()));
    }

    @Override
    @JsonIgnore
    public List<Value> getAllValuesFromContentAndSuggestedContent() {
        return CollectionsUtil.joinLists(getAllValuesFromContentAndSuggestedContent(getPropertiesMap()), getAllValuesFromContentAndSuggestedContent(getBuilderProperties()));
    }

    @Override
    public boolean isDiffCompatibleWith(Content content, boolean strict) {
        if (content instanceof BuilderContent other) {
            // Both the inherited comparison and the builder property maps must be compatible; a
            // content of any other type is not compatible.
            return super.isDiffCompatibleWith(other, strict) &&
                    CompatibilityChecker.mapsAreDiffCompatible(builderProperties, other.getBuilderProperties(), strict);
        }
        return false;
    }
}
