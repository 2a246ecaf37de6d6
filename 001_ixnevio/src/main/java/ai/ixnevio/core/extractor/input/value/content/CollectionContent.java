/*
 * Models a collection value as an optional collection class name, constructor-style parameters,
 * item values and an optional factory method, read and written by Jackson under the type name
 * "collection". The state checks fold the answers of each parameter's value and each item value
 * into one result. The value-gathering methods flatten parameters first and then items.
 * hasSameContent compares only the items, while equality and diff compatibility also include the
 * two JSON-ignored pair lists, which are neither serialized nor copied.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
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
import lombok.Setter;

@EqualsAndHashCode(callSuper = true)
public class CollectionContent extends Content {

    public static final String TYPE = "collection";

    @Getter
    @Setter
    private String collectionClass;

    @Getter
    @Setter
    @JsonProperty("parameters")
    private List<ParameterExercised> parameters;

    /**
     * Final with no setter; the constructor keeps the list reference it is given, so callers
     * change items through this list.
     */
    @Getter
    private final List<Value> values;

    @Getter
    @Setter
    private String factoryMethod;

    /**
     * Not a constructor argument and not serialized, so both pair lists start empty after
     * deserialization and in every copy; callers fill them through the getters.
     */
    @Getter
    @JsonIgnore
    private final List<ObjectValuePair> itemObjectValuePairList = new ArrayList<>();

    @Getter
    @JsonIgnore
    private final List<ObjectValuePairForMap> itemObjectValuePairForMapList = new ArrayList<>();

    /**
     * Jackson passes null for any property missing from the JSON, so every list here may be null
     * unless another constructor supplied it.
     */
    @JsonCreator
    public CollectionContent(
            @JsonProperty("collectionClass") String collectionClass,
            @JsonProperty("parameters") List<ParameterExercised> parameters,
            @JsonProperty("values") List<Value> values,
            @JsonProperty("factoryMethod") String factoryMethod) {
        this.collectionClass = collectionClass;
        this.parameters = parameters;
        this.values = values;
        this.factoryMethod = factoryMethod;
    }

    public CollectionContent(String collectionClass, List<ParameterExercised> parameters,
            List<Value> values) {
        this(collectionClass, parameters, values, null);
    }

    public CollectionContent(List<Value> values) {
        // Gives an empty mutable parameter list rather than null, so getAllValues and
        // getParameterValues can stream it.
        this(null, new ArrayList<>(), values, null);
    }

    @Override
    @JsonIgnore
    public String getType() {
        return TYPE;
    }

    @Override
    public CollectionContent copy() {
        // Null items are dropped, so a copy of [a, null, b] holds two items; parameters are not
        // filtered and must be non-null, as must both lists, and the pair lists are not carried
        // over.
        return new CollectionContent(
                collectionClass,
                parameters.stream().map(ParameterExercised::copy)
                        .collect(Collectors.toCollection(ArrayList::new)),
                values.stream()
                        .filter(Objects::nonNull)
                        .map(Value::copy)
                        .collect(Collectors.toCollection(ArrayList::new)),
                factoryMethod);
    }

    @Override
    @JsonIgnore
    public boolean isFilled() {
        // Both lists must be non-null; empty lists count as filled because allMatch on an empty
        // stream is true, and null items are skipped while each parameter must hold a non-null
        // value.
        return this.parameters != null
                && this.parameters.stream()
                        .map(ParameterExercised::getValue)
                        .allMatch(Value::isFilled)
                && this.values != null
                        && this.values.stream().filter(Objects::nonNull).allMatch(Value::isFilled);
    }

    @Override
    @JsonIgnore
    public boolean isFixed() {
        // Because && binds tighter than ||, this reads as (parameters present and any fixed) or
        // (values present and any fixed); unlike the other checks, null items are not filtered
        // here.
        return this.parameters != null && this.parameters.stream().
                                                            anyMatch(cp -> cp.getValue().isFixed()) || this.values != null && this.values.stream().anyMatch(Value::isFixed);
    }

    @Override
    @JsonIgnore
    public boolean isFilledForReflection() {
        // Same shape as isFilled, with the reflection check applied to each parameter value and
        // each non-null item.
        return this.parameters != null
                && this.parameters.stream()
                        .map(ParameterExercised::getValue)
                        .allMatch(Value::isFilledForReflection)
                && this.values != null
                        && this.values.stream()
                                .filter(Objects::nonNull)
                                .allMatch(Value::isFilledForReflection);
    }

    @Override
    @JsonIgnore
    public boolean hasSomePrivateInnerClassInside() {
        // A null list adds nothing rather than failing; one matching parameter value or one
        // matching item is enough.
        return this.parameters != null
                && this.parameters.stream()
                        .map(ParameterExercised::getValue)
                        .anyMatch(
                                Value::isHasSomePrivateInnerClassInside)
                || this.values != null
                        && this.values.stream()
                                .filter(Objects::nonNull)
                                .anyMatch(Value::isHasSomePrivateInnerClassInside);
    }

    @Override
    public boolean hasSameContent(Content content) {

        // Only items are compared, by position, so [a, b] and [b, a] differ unless a and b match;
        // class, parameters and factory method are ignored.
        if (content instanceof CollectionContent collectionContent) {
            if (collectionContent.getValues().size() != this.getValues().size()) {
                return false;
            }

            for (int i = 0; i < collectionContent.getValues().size(); i++) {
                Value value1 = collectionContent.getValues().get(i);
                Value value2 = this.getValues().get(i);

                // A null item on either side makes the collections differ, per
                // valuesDoNotHasSameContent.
                if (valuesDoNotHasSameContent(value1, value2)) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        // A null or empty list gives "". Null items, and items with a null content value, are left
        // out of the comma-joined text.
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
    @JsonIgnore
    public List<Value> getAllValues() {
        // Parameter values come first, then item values; parameters must be non-null, though null
        // entries in either list are skipped.
        List<Value> allValues = new ArrayList<>();

        allValues.addAll(getParameters()
                .stream()
                .filter(Objects::nonNull)
                .map(parameterExercised -> parameterExercised.getValue().getAllValues())
                .flatMap(Collection::stream)
                .toList());

        allValues.addAll(getValues()
                .stream()
                .filter(Objects::nonNull)
                .map(Value::getAllValues)
                .flatMap(Collection::stream)
                .toList());

        return allValues;
    }

    @Override
    @JsonIgnore
    public List<Value> getAllValuesFromContentAndSuggestedContent() {
        // Same order and null handling as getAllValues, using each value's
        // content-plus-suggested-content list.
        List<Value> allValues = new ArrayList<>();

        allValues.addAll(getParameters()
                .stream()
                .filter(Objects::nonNull)
                .map(
                        parameterExercised -> parameterExercised.getValue()
                                .getAllValuesFromContentAndSuggestedContent())
                .flatMap(Collection::stream)
                .toList());

        allValues.addAll(getValues()
                .stream()
                .filter(Objects::nonNull)
                .map(Value::getAllValuesFromContentAndSuggestedContent)
                .flatMap(Collection::stream)
                .toList());

        return allValues;
    }

    @Override
    public boolean isDiffCompatibleWith(Content content, boolean strict) {
        if (content instanceof CollectionContent other) {
            // All five parts must agree; factory method and the pair lists use plain equality,
            // while parameters and items go through the diff checker with the same strictness.
            return CompatibilityChecker.parametersAreDiffCompatible(parameters, other.parameters, strict) &&

                    CompatibilityChecker.listsAreDiffCompatible(this.values, other.values, strict) &&

                    Objects.equals(factoryMethod, other.factoryMethod) &&

                    Objects.equals(itemObjectValuePairList, other.itemObjectValuePairList) &&
                    Objects.equals(itemObjectValuePairForMapList, other.itemObjectValuePairForMapList);
        } else {
            return false;
        }
    }

    @JsonIgnore
    public List<Value> getParameterValues() {
        // Returns an unmodifiable list and needs parameters to be non-null.
        return this.parameters.stream().map(ParameterExercised::getValue).toList();
    }

}
