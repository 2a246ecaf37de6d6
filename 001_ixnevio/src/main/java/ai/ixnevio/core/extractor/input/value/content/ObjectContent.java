/*
 * Base for object-shaped content: a mutable target type name plus a map of property name to Value,
 * which subclasses extend with constructor parameters through getParameters. It supplies the
 * shared diff-compatibility test on target and properties, and the property part of isFixed. Its
 * helpers flatten parameter and property values into one list by calling each value's own
 * getAllValues or getAllValuesFromContentAndSuggestedContent.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.equals.CompatibilityChecker;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public abstract class ObjectContent extends Content {
    private String target;
    private final Map<String, Value> propertiesMap;

    protected ObjectContent(String target) {
        this.target = target;
        this.propertiesMap = new LinkedHashMap<>();
    }

    /**
     * The given map is kept as is, not copied, so later changes the caller makes through it show
     * up in this object.
     */
    protected ObjectContent(String target, Map<String, Value> propertyMap) {
        this.target = target;
        this.propertiesMap = propertyMap == null ? new LinkedHashMap<>() : propertyMap;
    }

    /**
     * An empty map is left out of the JSON output entirely.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Map<String, Value> getPropertiesMap() {
        return propertiesMap;
    }

    /**
     * This replaces any earlier value stored under the same name.
     */
    public void addProperty(String name, Value value) {
        propertiesMap.put(name, value);
    }

    public abstract List<ParameterExercised> getParameters();

    @Override
    public boolean isDiffCompatibleWith(Content content, boolean strict) {
        if (content instanceof ObjectContent other) {
            // The same instance is accepted without walking its properties.
            if (this == other) {
                return true;
            }
            // Objects.equals makes two null targets match. The property maps are then compared by
            // CompatibilityChecker with the same strict flag.
            return Objects.equals(target, other.getTarget()) &&
                    CompatibilityChecker.mapsAreDiffCompatible(propertiesMap, other.getPropertiesMap(), strict);
        }
        return false;
    }

    @Override
    @JsonIgnore
    public boolean isFixed() {
        // The result is true as soon as any one property value reports fixed; an empty map gives
        // false.
        return this.propertiesMap.entrySet()
                .stream()
                .anyMatch(entry -> entry.getValue().isFixed());
    }

    @JsonIgnore
    protected List<Value> getValues(List<ParameterExercised> parametersEx) {
        // Each parameter value may expand into several values through getAllValues. The results
        // are flattened in parameter order into an unmodifiable list.
        return parametersEx.stream()
                .map(parameterExercised -> parameterExercised.getValue().getAllValues())
                .flatMap(Collection::stream)
                .toList();
    }

    @JsonIgnore
    protected List<Value> getValues(Map<String, Value> properties) {
        return properties.values()
                .stream()
                .map(Value::getAllValues)
                .flatMap(Collection::stream)
                .toList();
    }

    @JsonIgnore
    protected List<Value> getAllValuesFromContentAndSuggestedContent(Map<String, Value> properties) {
        return properties.values().stream()
                .map(Value::getAllValuesFromContentAndSuggestedContent)
                .flatMap(Collection::stream)
                .toList();
    }

    @JsonIgnore
    protected List<Value> getAllValuesFromContentAndSuggestedContent(List<ParameterExercised> parametersEx) {
        return parametersEx.stream()
                .map(parameterExercised -> parameterExercised.getValue().getAllValuesFromContentAndSuggestedContent())
                .flatMap(Collection::stream)
                .toList();
    }

    @JsonIgnore
    List<Value> getParameterValues(List<ParameterExercised> parameters) {
        return parameters.stream().map(ParameterExercised::getValue).toList();
    }

    @JsonIgnore
    List<String> getParameterTypes(List<ParameterExercised> parameters) {
        return parameters.stream().map(ParameterExercised::getParameterType).toList();
    }
}
