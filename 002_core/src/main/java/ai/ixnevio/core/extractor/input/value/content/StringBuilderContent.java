/*
 * Describes a string builder's contents as two lists of values, values and initValues, both read
 * from JSON through the creator; the one-argument constructor sets initValues to an empty list.
 * Text form, fingerprint, equality and hashing use both lists, while the filled checks look only
 * at values. Copying rebuilds both lists from copied values and drops null entries.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.value.Value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class StringBuilderContent extends Content {

    public static final String TYPE = "string-builder";

    private final List<Value> values;
    private final List<Value> initValues;
    @JsonCreator
    public StringBuilderContent(@JsonProperty("values") List<Value> values,
                                @JsonProperty("initValues") List<Value> initValues) {
        this.values = values;
        this.initValues = initValues;
    }

    public StringBuilderContent(List<Value> values) {
        this(values, List.of());
    }

    public List<Value> getValues() {
        return values;
    }

    public List<Value> getInitValues() {
        return initValues;
    }

    @Override
    @JsonIgnore
    public String getType() {
        return TYPE;
    }

    @Override
    public String toString() {
        String res = "";
        // Values whose content is null are skipped. The initValues text comes first, and the
        // values text is appended with no separator: init values rendered "a" and values rendered
        // "b" and "c" give "ab,c".
        if (!initValues.isEmpty()) {
            res += initValues.stream()
                    .filter(v -> v.getContentValue() != null)
                    .map(Value::toTextFormat)
                    .collect(Collectors.joining(","));
        }
        if (!values.isEmpty()) {
            res += values.stream()
                    .filter(v -> v.getContentValue() != null)
                    .map(Value::toTextFormat)
                    .collect(Collectors.joining(","));
        }
        return res;
    }


    @Override
    public Content copy() {
        // Null elements are filtered out before Value.copy, so a list holding one null is one
        // shorter in the copy; both lists become new mutable ArrayLists.
        return new StringBuilderContent(values.stream()
                .filter(Objects::nonNull)
                .map(Value::copy).collect(Collectors.toCollection(ArrayList::new)), initValues.stream()
                .filter(Objects::nonNull).map(Value::copy).
                collect(Collectors.toCollection(ArrayList::new)));
    }

    @JsonIgnore
    @Override
    public boolean isFilled() {
        // Only values is checked; an empty list counts as filled and a null list does not.
        return this.values != null && this.values.stream()
                .allMatch(Value::isFilled);
    }

    @JsonIgnore
    @Override
    public boolean isFilledForReflection() {
        return this.values != null && this.values.stream()
                .allMatch(Value::isFilledForReflection);
    }

    @Override
    public String buildFingerprint() {
        // Values come first, then initValues, with a single space between them, so two empty lists
        // give one space.
        String field1 = values.stream()
                .map(Value::buildFingerprint)
                .collect(Collectors.joining(","));
        String field2 = initValues.stream()
                .map(Value::buildFingerprint)
                .collect(Collectors.joining(","));

        return "%s %s".formatted(field1, field2);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StringBuilderContent)) return false;
        StringBuilderContent content = (StringBuilderContent) o;
        return new EqualsBuilder().append(values, content.values).append(initValues, content.initValues).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(values).append(initValues).toHashCode();
    }
}
