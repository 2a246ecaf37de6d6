/*
 * Models one parameter of a path's inputs: its kind, name and value, plus an optional exercised
 * method and field access that carry further values. Instances are built either directly with
 * resolved values or by Jackson with only value uuids, and in that case loadValues must resolve
 * those uuids through a MapUuidValue before the value is available. The query methods look for
 * unknown or unfilled values across the own value, the method's return and parameters, and the
 * field access's return. fillWithSuggestedValues fills those values, while copy and
 * isDiffCompatibleWith let parameters from two path versions be matched and merged.
 */
package ai.ixnevio.core.extractor.input.parameter;

import ai.ixnevio.core.extractor.input.exercised.FieldAccess;
import ai.ixnevio.core.extractor.input.exercised.MethodExercised;
import ai.ixnevio.core.extractor.input.exercised.MethodParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.SuggestedValueFiller;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.equals.CompatibilityChecker;
import ai.ixnevio.core.parser.asm.instruction.util.UuidGenerator;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@JsonPropertyOrder({
        "type",
        "name",
        "idsTryCatchBlockSurrounding",
        "valueUuid",
        "methodExercised",
        "originalValueUuid",
        "fieldAccess"})
@ToString
@EqualsAndHashCode
public class InputParameter {
    // Picks the branch in fillWithSuggestedValues, is the first sort key in the comparator, and
    // must be equal for isDiffCompatibleWith to succeed.
    @Getter
    @Setter
    private InputParameterType type;
    @Getter
    private String name;
    // Not serialized, because its getter is JsonIgnore and the JSON constructor does not take it,
    // so it stays null after deserialization unless setIndex is called.
    @Setter(AccessLevel.PACKAGE)
    private Integer index;
    @Setter
    @Getter
    private MethodExercised methodExercised;
    // Left null by the JSON constructor; the six-argument constructor stores an immutable empty
    // list instead.
    @JsonIgnore
    @Getter
    private List<Integer> idsTryCatchBlockSurrounding;
    @Getter
    @Setter
    private Value value;
    // Only read by loadValues; the serialized "valueUuid" comes from getValueUuid, which reads the
    // resolved value.
    @EqualsAndHashCode.Exclude
    private String valueUuid;
    @Getter
    private FieldAccess fieldAccess;
    // Excluded from equals and hashCode like valueUuid, so two parameters that differ only in
    // these uuids compare equal.
    @Getter
    @EqualsAndHashCode.Exclude
    private String originalValueUuid;

    // Jackson entry point: value, index and idsTryCatchBlockSurrounding stay null until loadValues
    // sets value from valueUuid.
    @JsonCreator
    private InputParameter(
            @JsonProperty("type") InputParameterType type,
            @JsonProperty("name") String name,
            @JsonProperty("methodExercised") MethodExercised methodExercised,
            @JsonProperty("valueUuid") String valueUuid,
            @JsonProperty("originalValueUuid") String originalValueUuid,
            @JsonProperty("fieldAccess") FieldAccess fieldAccess) {
        this.type = type;
        this.name = name;
        this.methodExercised = methodExercised;
        this.valueUuid = valueUuid;
        this.originalValueUuid = originalValueUuid;
        this.fieldAccess = fieldAccess;
    }

    public InputParameter(InputParameterType type,
                          String name,
                          MethodExercised methodExercised,
                          List<Integer> idsTryCatchBlockSurrounding,
                          Value value,
                          String originalValueUuid,
                          FieldAccess fieldAccess) {
        this.type = type;
        this.name = name;
        this.methodExercised = methodExercised;
        this.idsTryCatchBlockSurrounding = idsTryCatchBlockSurrounding;
        this.value = value;
        this.originalValueUuid = originalValueUuid;
        this.fieldAccess = fieldAccess;
    }

    // For parameters whose position is known when they are created, e.g. the fields of the class.
    public InputParameter(InputParameterType type,
                          String name,
                          Integer index,
                          MethodExercised methodExercised,
                          List<Integer> idsTryCatchBlockSurrounding,
                          Value value,
                          String originalValueUuid,
                          FieldAccess fieldAccess) {
        this(type, name, methodExercised, idsTryCatchBlockSurrounding, value, originalValueUuid, fieldAccess);
        this.index = index;
    }

    public InputParameter(InputParameterType type, String name, MethodExercised methodExercised, Value value, String originalValueUuid, FieldAccess fieldAccess) {
        this(type, name, methodExercised, List.of(), value, originalValueUuid, fieldAccess);
    }

    @JsonIgnore
    public Value getValue() {
        return value;
    }

    @JsonIgnore
    public List<Value> getAllValuesToSerialize() {
        List<Value> list = new ArrayList<>();
        if (value != null) {
            list.add(value);
        }
        if (methodExercised != null) {
            list.add(methodExercised.getReturnValue());
            list.addAll(methodExercised.getParameters().stream().map(MethodParameterExercised::getValue).toList());
        }
        if (fieldAccess != null) {
            list.add(fieldAccess.getReturnValue());
        }
        return list;
    }

    public String getValueUuid() {
        // Derived from the live value rather than the stored valueUuid field, so it reflects uuid
        // changes such as the ANY suffix added by changeToAnyIfNeeded.
        return value == null ? null : value.getUuid();
    }

    public void updateTypeName(String oldType, String newType) {
        if (getValue() != null) {
            getValue().updateTypeName(oldType, newType);
        }
    }

    @JsonIgnore
    public boolean hasUnknownValue() {
        // A null own value is not unknown here, but the exercised method can still make the result
        // true.
        return (value != null && value.getIxnevioType().equals(IxnevioType.UNKNOWN)) || hasUnknownValueOnMethodExercised();
    }

    public boolean hasUnknownValueOnMethodExercised() {
        // An OBJECT-typed own value hides any unknown values on the exercised method;
        // hasAnyUnfilledValueOnMethodExercised applies the same rule.
        boolean isObject = value != null && IxnevioType.OBJECT.equals(value.getIxnevioType());
        if (isObject) {
            return false;
        }
        return (methodExercised != null && methodExercised.getReturnValue().getIxnevioType().equals(IxnevioType.UNKNOWN)) ||
                (methodExercised != null && methodExercised.getParameters().stream().anyMatch(p -> p.getValue().getIxnevioType().equals(IxnevioType.UNKNOWN)));
    }

    public boolean hasAnyUnfilledValue() {
        // A missing value counts as filled, so a parameter with no value and no method is never
        // reported as unfilled.
        boolean valueIsFilled = (value == null || value.isFilled());
        return !valueIsFilled || hasAnyUnfilledValueOnMethodExercised();
    }

    public boolean hasAnyUnfilledValueOnMethodExercised() {
        boolean isObject = value != null && value.getIxnevioType().equals(IxnevioType.OBJECT);
        if (isObject) {
            return false;
        }
        boolean returnValueIsUnfilled = methodExercised != null && !methodExercised.getReturnValue().isFilled();
        boolean anyParameterValueIsUnfilled = methodExercised != null
                && methodExercised.getParameters().stream().anyMatch(p -> !p.getValue().isFilled());
        return returnValueIsUnfilled || anyParameterValueIsUnfilled;
    }

    // Each value gets a name hint when it is filled. The own value uses the parameter name, and
    // the field access return does too. The method return uses "return_of_" plus the method name,
    // so method getId gives "return_of_getId", and each method parameter uses its own uuid. STATIC
    // parameters take the mock branch for their own value only.
    public void fillWithSuggestedValues(Map<String, Object> mapUuidObject) {
        SuggestedValueFiller filler = new SuggestedValueFiller(mapUuidObject);
        if (InputParameterType.STATIC == type) {
            filler.fillStaticUnknownWithMock(value);
        } else {
            filler.fill(value, getName());
        }
        if (fieldAccess != null) filler.fill(fieldAccess.getReturnValue(), getName());
        if (methodExercised != null) {
            filler.fill(methodExercised.getReturnValue(), "return_of_" + methodExercised.getName());
            methodExercised.getParameters().forEach(p -> {
                filler.fill(p.getValue(), p.getValue().getUuid());
                // Runs after filling, so a parameter switched to ANY loses any suggested content
                // just written to it.
                changeToAnyIfNeeded(p.getValue());
            });
        }
    }

    // Switching to ANY clears both content and suggested content and appends a suffix to the uuid,
    // so hasRelationWithUuid no longer matches the previous uuid.
    void changeToAnyIfNeeded(Value value) {
        if (isCaseToChangeToAny(value)) {
            value.setIxnevioType(IxnevioType.ANY);
            value.setContent(null);
            value.setSuggestedContent(null);
            value.setUuid(UuidGenerator.addSuffixAnyToUuid(value.getUuid()));
        }
    }

    boolean isCaseToChangeToAny(Value value) {
        // True in any of three cases: the type is in the ANY-conversion set, the value is an
        // OBJECT whose NewInstanceContent was created by target code, or the content holds a
        // private inner class somewhere inside.
        return IxnevioType.isIxnevioTypeToChangeParameterToAny(value.getIxnevioType()) ||
                (value.getIxnevioType() == IxnevioType.OBJECT &&
                        value.getContent() instanceof NewInstanceContent newInstanceContent && newInstanceContent.isCreatedByTargetCode()) ||
                (value.getContent() != null && value.getContent().hasSomePrivateInnerClassInside());
    }

    @JsonIgnore
    public Integer getIndex() {
        return index;
    }

    // Deep-copies value and methodExercised but shares fieldAccess and the try-catch id list with
    // the original. Index is set afterwards.
    public InputParameter copy() {
        Value copiedValue = getValue() == null ? null : getValue().copy();
        InputParameter inputParameter = new InputParameter(
                type,
                name,
                methodExercised == null ? null : methodExercised.copy(),
                idsTryCatchBlockSurrounding,
                copiedValue,
                originalValueUuid,
                fieldAccess);
        inputParameter.setIndex(index);
        return inputParameter;
    }

    // With keepSuggested, the copy is made into this instance's existing method, value and field
    // access objects, so each must be non-null wherever the source's is. Without it, the method
    // and value are replaced by fresh copies and the field access object is shared. In both
    // branches the try-catch list is shared.
    public void copy(InputParameter parameter, boolean keepSuggested) {
        this.type = parameter.type;
        this.name = parameter.name;
        this.index = parameter.index;
        if (keepSuggested) {
            if (parameter.methodExercised != null)
                this.methodExercised.copy(parameter.methodExercised, true);
            if (parameter.value != null)
                this.value.copy(parameter.value, true);
            if (parameter.fieldAccess != null)
                this.fieldAccess.copy(parameter.fieldAccess, true);
        } else {
            this.methodExercised = parameter.methodExercised == null ? null : parameter.methodExercised.copy();
            this.value = parameter.value == null ? null : parameter.value.copy();
            this.fieldAccess = parameter.fieldAccess;
        }
        this.idsTryCatchBlockSurrounding = parameter.idsTryCatchBlockSurrounding;
        this.originalValueUuid = parameter.originalValueUuid;
    }

    public boolean hasRelationWithUuid(String uuid) {
        // Matches against every nested value from getAllValues, not just top-level ones; null
        // entries are skipped.
        return getAllValues().stream().anyMatch(v -> v != null && Objects.equals(v.getUuid(), uuid));
    }

    @JsonIgnore
    public List<Value> getAllValues() {
        List<Value> allValues = new ArrayList<>();
        if (value != null) {
            allValues.addAll(value.getAllValues());
        }
        if (fieldAccess != null) {
            allValues.addAll(fieldAccess.getReturnValue().getAllValues());
        }
        allValues.addAll(getMethodExercisedValues());
        return allValues;
    }

    @JsonIgnore
    public List<Value> getMethodExercisedValues() {
        List<Value> allValues = new ArrayList<>();
        if (methodExercised != null) {
            allValues.addAll(methodExercised.getReturnValue().getAllValues());
            methodExercised.getParameters().forEach(p -> allValues.addAll(p.getValue().getAllValues()));
        }
        return allValues;
    }

    public void loadValues(MapUuidValue mapUuidValue) {
        // Only the JSON constructor assigns valueUuid. On an instance built by the other
        // constructors it is null, and this line sets value to null.
        value = mapUuidValue.getValue(valueUuid);
        if (methodExercised != null) {
            methodExercised.loadValues(mapUuidValue);
        }
        if (fieldAccess != null) {
            fieldAccess.loadValues(mapUuidValue);
        }
    }

    public boolean isDiffCompatibleWith(InputParameter that, boolean strict) {
        // Identity short-circuits the check. Otherwise the types must match and the method, value
        // and field access must each pass the CompatibilityChecker with the same strictness.
        if (this == that) return true;
        return type == that.type &&
                CompatibilityChecker.methodsAreDiffCompatible(this.methodExercised, that.methodExercised, strict) &&
                CompatibilityChecker.valuesAreDiffCompatible(this.value, that.value, strict) &&
                CompatibilityChecker.fieldsAccessAreDiffCompatible(this.fieldAccess, that.fieldAccess, strict);
    }
}
