/*
 * Holds the elements of an array value keyed by index, along with an optional reflective call that
 * can produce the whole array. The array counts as filled, or filled for reflection, when that
 * call is filled or when every element is. It counts as fixed if either the call or any element is
 * fixed. copy makes a new TreeMap and copies each element and the call, so the copy shares no
 * Value objects. hasSameContent compares elements index by index. isDiffCompatibleWith leaves the
 * map and call comparison to CompatibilityChecker.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.equals.CompatibilityChecker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Typical array content
 * <pre>
 * {@code
 * String[] strings = {"a", "b"};
 * }
 * </pre>
 */
@EqualsAndHashCode(callSuper = true)
@Getter
public class ArrayContent extends Content {

    public static final String TYPE = "array";

    /**
     * Element values keyed by array index; the no-arg constructor uses a TreeMap so iteration
     * follows index order, but the JSON constructor keeps whatever map it is given.
     */
    private final Map<Integer, Value> values;

    /**
     * Left out of JSON, so a deserialized array never has a reflection source until the setter is
     * called.
     */
    @Setter
    @JsonIgnore
    private MethodReturnContentFromValue arrayReturnFromReflectionCall;

    public ArrayContent() {
        this(new TreeMap<>());
    }

    @JsonCreator
    public ArrayContent(@JsonProperty("values") Map<Integer, Value> values) {
        this.values = values;
    }

    @Override
    @JsonIgnore
    public String getType() {
        return TYPE;
    }

    @Override
    public String toString() {
        // Skips null elements and elements with no content value; e.g. elements 1 and 2 with no
        // reflection call give "1,2-".
        final String valuesStr = getValues().values().stream()
                .filter(Objects::nonNull)
                .filter(v -> v.getContentValue() != null)
                .map(Value::toTextFormat)
                .collect(Collectors.joining(","));
        final String contentStr = arrayReturnFromReflectionCall == null ? "" : arrayReturnFromReflectionCall.toString();
        return valuesStr + "-" + contentStr;
    }

    @Override
    public ArrayContent copy() {
        final Map<Integer, Value> valuesCopy = new TreeMap<>();
        values.forEach((s, value) -> valuesCopy.put(s, value.copy()));
        final ArrayContent arrayContent = new ArrayContent(valuesCopy);
        if (arrayReturnFromReflectionCall != null) {
            arrayContent.setArrayReturnFromReflectionCall(arrayReturnFromReflectionCall.copy());
        }
        return arrayContent;
    }

    @Override
    @JsonIgnore
    public boolean isFilled() {
        // A filled reflection source is enough on its own; with an empty element map, allMatch is
        // true and the array counts as filled.
        if (arrayReturnFromReflectionCall != null && arrayReturnFromReflectionCall.isFilled()) return true;
        if (values == null) return false;
        return getValues().values().stream().allMatch(Value::isFilled);
    }

    @Override
    @JsonIgnore
    public boolean isFixed() {
        // Unlike the filled checks, one fixed element or a fixed reflection call is enough.
        return (values != null && values.entrySet().stream().anyMatch(v -> v.getValue().isFixed())) ||
                (arrayReturnFromReflectionCall != null && arrayReturnFromReflectionCall.isFixed());
    }

    @Override
    @JsonIgnore
    public boolean isFilledForReflection() {
        if (arrayReturnFromReflectionCall != null && arrayReturnFromReflectionCall.isFilledForReflection()) return true;
        if (values == null) return false;
        return getValues().values().stream().allMatch(Value::isFilledForReflection);
    }

    @Override
    @JsonIgnore
    public boolean hasSomePrivateInnerClassInside() {
        // Only elements are checked here; the reflection call is not.
        return values != null && getValues().values().stream().anyMatch(Value::isHasSomePrivateInnerClassInside);
    }

    @Override
    public boolean hasSameContent(Content content) {
        if (content instanceof ArrayContent arrayContent) {
            if (arrayContent.getValues().size() != getValues().size()) return false;
            // Looks up keys 0 to size-1, so the comparison relies on indices being contiguous from
            // 0; a gap yields a null element for that position.
            for (int i = 0; i < arrayContent.getValues().size(); i++) {
                final Value value1 = arrayContent.getValues().get(i);
                final Value value2 = getValues().get(i);
                if (valuesDoNotHasSameContent(value1, value2)) return false;
            }
            // Reflection sources must match as well: both absent, or the same content.
            if (arrayReturnFromReflectionCall != null) {
                return arrayReturnFromReflectionCall.hasSameContent(arrayContent.getArrayReturnFromReflectionCall());
            } else {
                return arrayContent.getArrayReturnFromReflectionCall() == null;
            }
        }
        return false;
    }

    @Override
    public boolean isDiffCompatibleWith(Content content, boolean strict) {
        if (content instanceof ArrayContent arrayContent) {
            return CompatibilityChecker.mapsAreDiffCompatible(values, arrayContent.values, strict) &&
                    CompatibilityChecker.contentsAreDiffCompatible(arrayReturnFromReflectionCall, arrayContent.arrayReturnFromReflectionCall, strict);
        }
        return false;
    }

    @Override
    @JsonIgnore
    public List<Value> getAllValues() {
        // Flattens each element's nested values into one list in index order.
        return getValues().values().stream().map(Value::getAllValues).flatMap(Collection::stream).toList();
    }

    @Override
    @JsonIgnore
    public List<Value> getAllValuesFromContentAndSuggestedContent() {
        return getValues().values().stream().map(Value::getAllValuesFromContentAndSuggestedContent).flatMap(Collection::stream).toList();
    }
}
