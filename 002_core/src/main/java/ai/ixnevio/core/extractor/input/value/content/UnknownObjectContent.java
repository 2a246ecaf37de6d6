/*
 * Describes an object whose construction is not modelled in more detail, given by a target, a map
 * of property values and two flags, onlyPojoFunctions and builderPattern, all read from JSON
 * through the creator. The filled and reflection checks need every property value to pass, while
 * the private-inner-class check looks for any. The fingerprint lists the type, the target, both
 * flags and each property's own fingerprint, while equality and hashing use only the target and
 * flags. Metadata about fields and constructors can be attached through setExtraInfo; it stays out
 * of JSON and out of copies.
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
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UnknownObjectContent extends ObjectContent {

    public static final String TYPE = "unknown_object";

    /**
     * Not final, unlike builderPattern, because setOnlyPojoFunctions can change it after
     * construction.
     */
    private boolean onlyPojoFunctions;

    private final boolean builderPattern;

    @JsonIgnore
    private UnknownObjectContentExtraInfo extraInfo;

    @JsonCreator
    public UnknownObjectContent(@JsonProperty("target") String target,
                                @JsonProperty("properties") Map<String, Value> properties,
                                @JsonProperty("onlyPojoFunctions") boolean onlyPojoFunctions,
                                @JsonProperty("builderPattern") boolean builderPattern) {
        // A missing properties entry in JSON becomes an empty mutable map.
        super(target, properties == null ? new HashMap<>(): properties);
        this.onlyPojoFunctions = onlyPojoFunctions;
        this.builderPattern = builderPattern;
    }

    @JsonIgnore
    @Override
    public boolean isFilled() {
        // An empty map counts as filled, since allMatch is true on an empty stream.
        return getPropertiesMap() != null && getPropertiesMap().values().stream().allMatch(Value::isFilled);
    }

    @JsonIgnore
    @Override
    public boolean isFilledForReflection() {
        return getPropertiesMap() != null && getPropertiesMap().values().stream().allMatch(Value::isFilledForReflection);
    }

    @JsonIgnore
    @Override
    public boolean hasSomePrivateInnerClassInside() {
        return getPropertiesMap() != null && getPropertiesMap().values().stream().anyMatch(Value::isHasSomePrivateInnerClassInside)
                ;
    }

    @Override
    public String buildFingerprint() {

        // Entries are joined with no separator, in the map's iteration order: target T with flags
        // false and true and one property x fingerprinted "v" gives
        // "unknown_object{T}[false][true] - x=v".
        String fingerprint = getPropertiesMap().entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue().buildFingerprint())
                .collect(Collectors.joining());

        return "%s{%s}[%s][%s] - %s".formatted(TYPE,
                getTarget(),
                onlyPojoFunctions,
                builderPattern,
                fingerprint);
    }

    @JsonIgnore
    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UnknownObjectContent)) return false;
        UnknownObjectContent content = (UnknownObjectContent) o;
        // Properties are not compared, so two objects that differ only in property values are
        // equal.
        return new EqualsBuilder().append(getTarget(),
                        content.getTarget())
                .append(onlyPojoFunctions, content.onlyPojoFunctions)
                .append(builderPattern, content.builderPattern)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // builderPattern is left out of the hash; equal instances still hash equally, because
        // equality needs matching builderPattern as well.
        return new HashCodeBuilder(17, 37).append(getTarget()).append(onlyPojoFunctions).toHashCode();
    }

    @Override
    public String toString() {
        return "UnknownObjectContent{" +
                "target='" + getTarget() + '\'' +
                ", onlyPojoFunctions=" + onlyPojoFunctions +
                ", builderPattern=" + builderPattern +
                '}';
    }

    @Override
    public Content copy() {
        var properties = new HashMap<String, Value>();
        // Null property values are dropped instead of copied, and the extra info is not carried
        // into the new instance.
        this.getPropertiesMap().forEach((k, v) -> {
            if (v != null)
                properties.put(k, v.copy());
        });
        return new UnknownObjectContent(this.getTarget(), properties, onlyPojoFunctions, builderPattern);
    }


    @JsonIgnore
    @Override
    public List<ParameterExercised> getParameters() {
        return List.of();
    }

    public boolean isOnlyPojoFunctions() {
        return onlyPojoFunctions;
    }

    public void setOnlyPojoFunctions(boolean onlyPojoFunctions) {
        this.onlyPojoFunctions = onlyPojoFunctions;
    }

    public boolean isBuilderPattern() {
        return builderPattern;
    }

    public UnknownObjectContentExtraInfo getExtraInfo() {
        return extraInfo;
    }

    @JsonIgnore
    public void setExtraInfo(UnknownObjectContentExtraInfo extraInfo) {
        this.extraInfo = extraInfo;
    }
}
