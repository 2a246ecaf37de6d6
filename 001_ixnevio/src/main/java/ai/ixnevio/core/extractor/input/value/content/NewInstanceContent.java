/*
 * Models an object value produced by a constructor call: a target type name, the exercised
 * constructor parameters, and the property values held by ObjectContent. The state checks combine
 * the answer of each parameter value with that of each property value. copy builds a deep copy
 * through each element's own copy. Diff compatibility runs the inherited target and property-map
 * check first, and only then compares the parameter lists through CompatibilityChecker.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.common.util.CollectionsUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.equals.CompatibilityChecker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class NewInstanceContent extends ObjectContent {
    /**
     * getType returns this, so every instance reports the same kind tag.
     */
    public static final String TYPE = "new";
    @JsonProperty("parameters")
    private final List<ParameterExercised> parameters;
    /**
     * This field is not serialized, so a JSON round trip resets it to false. copy carries it over
     * by hand because no constructor sets it.
     */
    @JsonIgnore
    private boolean createdByTargetCode = false;

    @JsonCreator
    public NewInstanceContent(@JsonProperty("target") String target,
                              @JsonProperty("parameters") List<ParameterExercised> parameters,
                              @JsonProperty("properties") Map<String, Value> propertiesMap) {
        // A missing properties entry in JSON becomes an empty insertion-ordered map, while a null
        // parameters list is stored as given.
        super(target, propertiesMap == null ? new LinkedHashMap<>() : propertiesMap);
        this.parameters = parameters;
    }

    public NewInstanceContent(String target, List<ParameterExercised> parameters) {
        this(target, parameters, new LinkedHashMap<>());
    }

    @Override
    public List<ParameterExercised> getParameters() {
        return this.parameters;
    }

    @JsonIgnore
    public List<Value> getParameterValues() {
        return this.parameters.stream().map(ParameterExercised::getValue).toList();
    }

    @JsonIgnore
    public List<String> getParameterTypes() {
        return getParameterTypes(parameters);
    }

    @Override
    @JsonIgnore
    public boolean isFilled() {
        // The result is false when the parameter list is null. An empty parameter list with no
        // properties counts as filled, since allMatch on an empty stream is true.
        return this.parameters != null && parameters.stream().map(ParameterExercised::getValue).allMatch(Value::isFilled)
                && getPropertiesMap() != null && getPropertiesMap().values().stream().allMatch(Value::isFilled);
    }

    @Override
    @JsonIgnore
    public boolean isFixed() {
        // This groups as (parameters present and some parameter value fixed) or the inherited
        // check. So a single fixed property makes the whole instance fixed even when no parameter
        // is.
        return this.parameters != null && parameters.stream().anyMatch(pr -> pr.getValue().isFixed()) || super.isFixed();
    }

    @Override
    @JsonIgnore
    public boolean isFilledForReflection() {
        return this.parameters != null && parameters.stream().map(ParameterExercised::getValue).allMatch(Value::isFilledForReflection)
                && getPropertiesMap() != null && getPropertiesMap().values().stream().allMatch(Value::isFilledForReflection);
    }

    @Override
    @JsonIgnore
    public boolean hasSomePrivateInnerClassInside() {
        // Unlike isFilled, a null part here only removes that side from the check instead of
        // forcing false.
        return this.parameters != null && parameters.stream().map(ParameterExercised::getValue).anyMatch(Value::isHasSomePrivateInnerClassInside)
                || getPropertiesMap() != null && getPropertiesMap().values().stream().anyMatch(Value::isHasSomePrivateInnerClassInside);
    }

    @Override
    public void updateType(String oldType, String newType) {
        // Only the target is renamed; parameter types and nested values keep their old type names.
        if (Objects.equals(getTarget(), oldType)) {
            setTarget(newType);
        }
    }

    @Override
    @JsonIgnore
    public String getType() {
        return TYPE;
    }

    @Override
    public NewInstanceContent copy() {
        // Parameters are copied into a new mutable ArrayList, so changes to the copy never reach
        // this instance's list.
        List<ParameterExercised> parametersCopy = parameters.stream().map(ParameterExercised::copy)
                .collect(Collectors.toCollection(ArrayList::new));
        Map<String, Value> propertiesMapCopy = new HashMap<>();
        // Properties whose value is null are left out of the copy rather than copied as null.
        getPropertiesMap().forEach((s, value) -> {
            if (value != null) {
                propertiesMapCopy.put(s, value.copy());
            }
        });
        NewInstanceContent newInstanceContent = new NewInstanceContent(getTarget(), parametersCopy, propertiesMapCopy);
        newInstanceContent.createdByTargetCode = this.createdByTargetCode;
        return newInstanceContent;
    }

    @Override
    @JsonIgnore
    public List<Value> getAllValuesFromContentAndSuggestedContent() {
        // Parameter values come first in the joined list, followed by property values.
        return CollectionsUtil.joinLists(getAllValuesFromContentAndSuggestedContent(getParameters()),
                getAllValuesFromContentAndSuggestedContent(getPropertiesMap()));
    }

    @Override
    @JsonIgnore
    public List<Value> getAllValues() {
        return CollectionsUtil.joinLists(getValues(getParameters()), getValues(getPropertiesMap()));
    }

    @Override
    public boolean isDiffCompatibleWith(Content content, boolean strict) {
        // Any other kind of Content is never compatible, including another ObjectContent subtype
        // with the same target.
        if (content instanceof NewInstanceContent other) {
            return super.isDiffCompatibleWith(other, strict) &&
                    CompatibilityChecker.parametersAreDiffCompatible(parameters, other.parameters, strict);
        }
        return false;
    }
}
