/*
 * Models an array value as a map from integer position to element Value. Jackson builds it from a
 * "values" map, and the no-argument constructor starts with an empty TreeMap. The methods all walk
 * that same map. toString and buildFingerprint join the elements, copy rebuilds the map with
 * copied elements, and the fill checks and hasSameContent test each element through the Value and
 * Content helpers.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.value.Value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ArrayContent extends Content {

    public static final String TYPE = "array";
    /**
     * Keys are element positions. When the map is a TreeMap, iteration runs in ascending index
     * order, and the joined toString and fingerprint follow that order. A map passed in from
     * outside keeps whatever order it has.
     */
    private final Map<Integer, Value> values;

    @JsonCreator
    public ArrayContent(@JsonProperty("values") Map<Integer, Value> values) {
        this.values = values;
    }

    public ArrayContent() {
        this(new TreeMap<>());
    }

    @Override
    @JsonIgnore
    public String getType() {
        return ArrayContent.TYPE;
    }

    public Map<Integer, Value> getValues() {
        return values;
    }

    @Override
    public String toString() {

        // Elements whose content value is null are skipped rather than left as blanks, so three
        // elements with the middle one empty join as two texts with one comma.
        return getValues().values().stream()
            .filter(value -> value.getContentValue() != null)
            .map(Value::toTextFormat)
            .collect(Collectors.joining(","));
    }

    @Override
    public Content copy() {

        final TreeMap<Integer, Value> treeMap = new TreeMap<>();
        // Each element is copied into a fresh TreeMap, so the copy shares no Value objects with
        // this instance and iterates in key order.
        this.values.forEach((k, v) -> treeMap.put(k, v.copy()));
        return new ArrayContent(treeMap);
    }

    @Override
    @JsonIgnore
    public boolean isFilled() {

        if (values == null)
            return false;

        // allMatch is true on an empty stream, so an empty array counts as filled; only a null map
        // counts as not filled.
        return getValues().values().stream().allMatch(Value::isFilled);
    }

    @Override
    @JsonIgnore
    public boolean isFilledForReflection() {

        if (values == null)
            return false;

        return getValues().values().stream().allMatch(Value::isFilledForReflection);
    }
    
    @Override
    @JsonIgnore
    public boolean hasSomePrivateInnerClassInside() {
        return values != null && getValues().values().stream().anyMatch(Value::isHasSomePrivateInnerClassInside);
    }

    @Override
    public String buildFingerprint() {

        // Keys are not part of the fingerprint, only the element fingerprints in iteration order,
        // wrapped in braces, so an empty array gives "{}".
        final String internalValues = values.values().stream()
            .map(Value::buildFingerprint)
            .collect(Collectors.joining(","));
        
        return "{%s}".formatted(internalValues);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof ArrayContent arrayContent) {
            return new EqualsBuilder()
                    .append(values, arrayContent.values)
                    .isEquals();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(values)
                .toHashCode();
    }
    
    @Override
	public boolean hasSameContent(Content obj) {
		if(obj instanceof ArrayContent instance) {
			if(instance.getValues().size() != this.getValues().size())
				return false;
			// Elements are looked up by keys 0 to size-1, so the keys must be contiguous from
			// zero. A missing key yields null, which valuesDoNotHasSameContent treats as a
			// mismatch.
			for(var i=0; i < instance.getValues().size(); i++) {
				if(Content.valuesDoNotHasSameContent(instance.getValues().get(i), this.getValues().get(i)) )
					return false;
			}
			return true;
		}
        return false;
	}
}
