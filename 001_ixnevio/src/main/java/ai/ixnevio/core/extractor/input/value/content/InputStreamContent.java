/*
 * Models an input stream value as an optional class name, item values and optional parameters,
 * under the type name "inputStream". The constructor turns a null parameter list into an empty
 * one, and Jackson leaves that list out when it is empty. The filled checks and value gathering
 * look only at items, while isFixed and diff compatibility also consider parameters.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.equals.CompatibilityChecker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@EqualsAndHashCode(callSuper = true)
public class InputStreamContent extends Content {

    public final static String TYPE = "inputStream";

    @Getter
    @Setter
    private String inputStreamClass;

    @Getter
    private final List<Value> values;

    /**
     * Left out of JSON when empty, so reading it back yields null, which the constructor turns
     * into an empty list.
     */
    @Getter
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final List<ParameterExercised> parameters;
    @JsonCreator
    public InputStreamContent(
            @JsonProperty("inputStreamClass") String inputStreamClass,
            @JsonProperty("values") List<Value> values,
            @JsonProperty("parameters")List<ParameterExercised> parameters
                              ) {
        this.inputStreamClass = inputStreamClass;
        this.values = values;
        // Never null after this, which lets isFixed stream parameters without a check; the default
        // is an immutable list.
        this.parameters = parameters == null ? List.of() : parameters;
    }

    public InputStreamContent(List<Value> values) {
        this(null, values, null);
    }

    @Override
    @JsonIgnore
    public String getType() {
        return TYPE;
    }

    @Override
    public String toString() {
        if (values == null || values.isEmpty()) {

            return "";
        }

        return values.stream()
                .filter(Objects::nonNull)
                .filter(v -> v.getContentValue() != null)
                .map(Value::toTextFormat)
                .collect(Collectors.joining(","));
    }

    @Override
    public InputStreamContent copy() {
        // A null item list stays null; each item is copied without filtering nulls, and the same
        // parameter list is handed to the copy.
        return new InputStreamContent(
                inputStreamClass,
                values == null ? null : values.stream().map(Value::copy).collect(Collectors.toCollection(ArrayList::new)),
                parameters
        );

    }

    @Override
    @JsonIgnore
    public boolean isFilled() {
        // False when values is null, true when empty; parameters are not checked.
        return values != null && values.stream().allMatch(Value::isFilled);
    }

    @Override
    @JsonIgnore
    public boolean isFilledForReflection() {
        return this.values != null
                && this.values.stream().allMatch(Value::isFilledForReflection);
    }

    @Override
    @JsonIgnore
    public boolean isFixed() {
        // Parameters need no null check because the constructor guarantees a list.
        return this.parameters.stream().anyMatch(cp -> cp.getValue().isFixed()) ||
                this.values != null && this.values.stream().anyMatch(Value::isFixed);
    }

    @Override
    @JsonIgnore
    public List<Value> getAllValues() {
        // A null item list yields an immutable empty list; parameter values are never included.
        if (this.values == null) {
            return List.of();
        }
        return this.getValues()
                .stream()
                .map(Value::getAllValues)
                .flatMap(Collection::stream)
                .toList();
    }

    @Override
    @JsonIgnore
    public List<Value> getAllValuesFromContentAndSuggestedContent() {
        // Same null handling as getAllValues, gathering each item's content-plus-suggested-content
        // values.
        if (this.values == null) {
            return List.of();
        }
        return this.getValues()
                .stream()
                .map(Value::getAllValuesFromContentAndSuggestedContent)
                .flatMap(Collection::stream)
                .toList();
    }

    @Override
    public boolean isDiffCompatibleWith(Content content, boolean strict) {
        if (content instanceof InputStreamContent other) {
            // Class names must be equal, with items and parameters compared through the diff
            // checker at the same strictness.
            return Objects.equals(inputStreamClass, other.getInputStreamClass()) &&
                    CompatibilityChecker.listsAreDiffCompatible(this.values, other.getValues(), strict) &&
                    CompatibilityChecker.parametersAreDiffCompatible(this.parameters, other.parameters, strict);
        } else {
            return false;
        }
    }
}
