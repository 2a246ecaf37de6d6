/*
 * Represents a string builder as an optional initial value followed by a list of appended values.
 * Jackson reads only the initial value: the list is ignored in JSON and starts empty, so appended
 * values exist only in memory. The filled checks need every appended value and any initial value
 * to be filled, while fixed needs just one fixed value. toString joins their text forms, and copy
 * deep-copies the appended values but shares the initial one.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.equals.CompatibilityChecker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@EqualsAndHashCode(callSuper = true)
public class StringBuilderContent extends Content {
    public static final String TYPE = "string-builder";
    /**
     * Left out of JSON; the JSON constructor always starts it as an empty ArrayList.
     */
    @JsonIgnore
    @Getter
    private final List<Value> values;
    @Getter
    private final Value initValue;

    /**
     * The list is stored as given; toString and copy call methods on it without a null check, so
     * pass a non-null list.
     */
    public StringBuilderContent(Value initValue, List<Value> values) {
        this.initValue = initValue;
        this.values = values;
    }
    @JsonCreator
    public StringBuilderContent(@JsonProperty("initValue") Value initValue){
        this.values = new ArrayList<>();
        this.initValue = initValue;
    }

    /**
     * Both parts start empty: no initial value and no appended values.
     */
    public StringBuilderContent() {
        this(null);
    }
    
    @JsonIgnore
    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String toString() {
        // The initial text is followed directly by the appended texts with no separator; for
        // example, initial text A and appended texts B and C give "AB,C".
        String str = "";
        if (initValue != null) {
            str += (initValue.getContentValue() == null ? "" : initValue.toTextFormat());
        }
        if (!values.isEmpty()) {
            final String slotDelimiter = ",";
            // Values whose content value is null are skipped entirely, so they add neither text
            // nor a comma.
            str += values.stream()
                    .filter(v -> v.getContentValue() != null)
                    .map(Value::toTextFormat)
                    .collect(Collectors.joining(slotDelimiter));
        }
        return str;
    }

    @JsonIgnore
    @Override
    public List<Value> getAllValues() {
        // The initial value comes first, then the appended values in order.
        List<Value> allValues = new ArrayList<>();
        if (initValue != null) {
            allValues.add(initValue);
        }
        if (values != null) {
            allValues.addAll(values);
        }
        return allValues;
    }

    @Override
    @JsonIgnore
    public List<Value> getAllValuesFromContentAndSuggestedContent() {
        List<Value> allValues = new ArrayList<>();
        if (initValue != null) {
           allValues.addAll(initValue.getAllValuesFromContentAndSuggestedContent());
        }
        if (values != null) {
            allValues.addAll(values.stream().map(Value::getAllValuesFromContentAndSuggestedContent).flatMap(Collection::stream).toList());
        }
        return allValues;
    }

    @Override
    public StringBuilderContent copy() {
        // Null entries are dropped and each remaining value is deep-copied, but the initial value
        // is shared with the original.
        return new StringBuilderContent(initValue, this.values.stream().filter(Objects::nonNull)
                .map(Value::copy)
                .collect(Collectors.toCollection(ArrayList::new)));
    }

    @Override
    @JsonIgnore
    public boolean isFilled() {
        // A missing initial value counts as filled, so a default instance (null initial value,
        // empty list) is filled.
        return values != null && values.stream().allMatch(Value::isFilled) && (initValue == null || initValue.isFilled());
    }

    @Override
    @JsonIgnore
    public boolean isFixed() {
        return (values != null && values.stream().anyMatch(Value::isFixed)) ||
                (initValue != null && initValue.isFixed());
    }

    @Override
    @JsonIgnore
    public boolean isFilledForReflection() {
        return this.values!=null && this.values.stream().allMatch(Value::isFilledForReflection) && (initValue == null || initValue.isFilledForReflection());
    }

    @Override
    public boolean isDiffCompatibleWith(Content content, boolean strict) {
        if(content instanceof StringBuilderContent other){
            // Both the initial values and the appended lists must be compatible; any other content
            // type gives false.
            return CompatibilityChecker.valuesAreDiffCompatible(initValue,other.initValue, strict)
                    &&
                   CompatibilityChecker.listsAreDiffCompatible(values,other.values,strict) ;
        }
        return false;
    }
}
