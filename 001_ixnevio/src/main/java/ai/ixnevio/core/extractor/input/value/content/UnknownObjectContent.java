/*
 * Represents an object whose construction is unknown, described only by its target, its property
 * map and two flags that go through JSON, copy and compatibility. It has no parameters, so every
 * value query reads the properties alone. It is never fixed. The class metadata in extraInfo is
 * not serialized and is not carried into copies, but Lombok's equals and hashCode still include
 * it.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.common.util.CollectionsUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.Value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = true)
public class UnknownObjectContent extends ObjectContent {
    public static final String TYPE = "unknown_object";

    @Setter
    @Getter
    private boolean onlyPojoFunctions;

    @Setter
    @Getter
    private boolean builderPattern;

    /**
     * Not set by the JSON constructor or by copy, so deserialized and copied instances have it
     * null.
     */
    @JsonIgnore
    @Setter
    @Getter
    private UnknownObjectContentExtraInfo extraInfo;

    @JsonCreator
    public UnknownObjectContent(@JsonProperty("target") String target,
                                @JsonProperty("properties") Map<String, Value> propertiesMap,
                                @JsonProperty("onlyPojoFunctions") boolean onlyPojoFunctions,
                                @JsonProperty("builderPattern") boolean builderPattern) {
        // A null properties map becomes an empty map, so later calls on getPropertiesMap do not
        // meet null.
        super(target, propertiesMap == null ? new HashMap<>() : propertiesMap);
        this.onlyPojoFunctions = onlyPojoFunctions;
        this.builderPattern = builderPattern;
    }

    @JsonIgnore
    @Override
    public boolean isFilled() {
        // An empty property map gives true, because allMatch on an empty stream is true.
        return getPropertiesMap() != null && getPropertiesMap().values().stream().allMatch(Value::isFilled);
    }

    @Override
    @JsonIgnore
    public boolean isFilledForReflection(){
        return getPropertiesMap() != null && getPropertiesMap().values().stream().allMatch(Value::isFilledForReflection);
    }

    @JsonIgnore
    @Override
    public boolean hasSomePrivateInnerClassInside() {
        return getPropertiesMap() != null && getPropertiesMap().values().stream().anyMatch(Value::isHasSomePrivateInnerClassInside);
    }

    @Override
    @JsonIgnore
    public boolean isFixed() {
        // Always false, whatever the properties hold.
        return false;
    }

    @JsonIgnore
    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public UnknownObjectContent copy() {
        // Entries with null values are dropped, each remaining value is deep-copied, and the
        // HashMap does not keep the source's iteration order.
        Map<String, Value> propertiesMapCopy = new HashMap<>();
        getPropertiesMap().forEach((s, value) -> {
            if (value != null) {
                propertiesMapCopy.put(s, value.copy());
            }
        });
        return new UnknownObjectContent(getTarget(), propertiesMapCopy, onlyPojoFunctions, builderPattern);
    }

    @JsonIgnore @Override
    public List<ParameterExercised> getParameters() {
        // An empty immutable list, so the parameter half of getAllValues and
        // getAllValuesFromContentAndSuggestedContent adds nothing.
        return List.of();
    }

    @JsonIgnore
    @Override
    public List<Value> getAllValues() {
        return CollectionsUtil.joinLists(getValues(getParameters()),getValues(getPropertiesMap()));
    }

    @Override
    public boolean isDiffCompatibleWith(Content content, boolean strict) {
        if(content instanceof UnknownObjectContent other){
            // Both flags must match as well; extraInfo is not compared here.
            return super.isDiffCompatibleWith(other, strict) && this.onlyPojoFunctions == other.onlyPojoFunctions && this.builderPattern == other.builderPattern;
        }
        return false;
    }

    @JsonIgnore
    @Override
    public List<Value> getAllValuesFromContentAndSuggestedContent() {
        return CollectionsUtil.joinLists(getAllValuesFromContentAndSuggestedContent(getParameters()),
                getAllValuesFromContentAndSuggestedContent(getPropertiesMap()));
    }
}
