/*
 * Describes one value the model needs for a call. It holds the value's kind, name and position,
 * the Value itself, an optional MethodExercised whose return and arguments were observed, and an
 * optional FieldAccess whose return was read. The unknown and unfilled queries,
 * fillWithSuggestedValues and getAllValues all walk the own value and the exercised method's
 * return and arguments; filling also covers the field access. Setters change state without
 * notifying anyone, so callers that want registered InputParameterListeners informed must call
 * valueUpdated afterwards. copy() makes a new object, while copy(ClassLoader, other, keepContent)
 * overwrites this one.
 */
package ai.ixnevio.core.extractor.input.parameter;

import ai.ixnevio.common.HashContent;
import ai.ixnevio.core.common.constants.AccessModifiers;
import ai.ixnevio.core.extractor.input.exercised.FieldAccess;
import ai.ixnevio.core.extractor.input.exercised.MethodExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.SuggestedValueFiller;
import ai.ixnevio.core.extractor.input.value.Value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * copiedFrom is not in this list, so Jackson writes it after the listed properties.
 */
@JsonPropertyOrder({"type", "name", "modelFingerprint", "index", "ignored", "nestedInLoop", "nestedInRecursion",
        "idsTryCatchBlockSurrounding", "value", "methodExercised", "originalValueUuid", "readMethodForField",
        "staticReadMethodForField", "readMethodModifier", "fieldAccess", "filledByUser"})
public class InputParameter {

    private InputParameterType type;
    private String name;
    private HashContent modelFingerprint;
    private Integer index;
    // Both copy methods carry this value over, but equals and hashCode leave it out.
    private Integer copiedFrom;
    private MethodExercised methodExercised;
    private boolean nestedInLoop;
    private boolean nestedInRecursion;
    private List<Integer> idsTryCatchBlockSurrounding;
    private boolean filledByUser;
    private Value value;
    private FieldAccess fieldAccess;
    private boolean ignored;
    private String originalValueUuid;
    private String readMethodForField;
    private boolean staticReadMethodForField;
    // Being final, it cannot be changed by copy(ClassLoader, other, keepContent), so this object
    // keeps its own modifier.
    private final AccessModifiers readMethodModifier;

    @JsonIgnore
    private final List<InputParameterListener> listener = new ArrayList<>();

    @JsonCreator
    public InputParameter(
            @JsonProperty("type") final InputParameterType type,
            @JsonProperty("name") final String name,
            @JsonProperty("modelFingerprint") final HashContent modelFingerprint,
            @JsonProperty("index") final Integer index,
            @JsonProperty("copiedFrom") final Integer copiedFrom,
            @JsonProperty("methodExercised") final MethodExercised methodExercised,
            @JsonProperty("nestedInLoop") final boolean nestedInLoop,
            @JsonProperty("nestedInRecursion") final boolean nestedInRecursion,
            @JsonProperty("idsTryCatchBlockSurrounding") final List<Integer> idsTryCatchBlockSurrounding,
            @JsonProperty("ignored") final boolean ignored,
            @JsonProperty("filledByUser") final boolean filledByUser,
            @JsonProperty("value") final Value value,
            @JsonProperty("originalValueUuid") final String originalValueUuid,
            @JsonProperty("readMethodForField") final String readMethodForField,
            @JsonProperty("staticReadMethodForField") final boolean staticReadMethodForField,
            @JsonProperty("readMethodModifier") final AccessModifiers readMethodModifier,
            @JsonProperty("fieldAccess") final FieldAccess fieldAccess) {
        super();
        this.type = type;
        this.name = name;
        this.modelFingerprint = modelFingerprint;
        this.index = index;
        this.copiedFrom = copiedFrom;
        this.methodExercised = methodExercised;
        this.nestedInLoop = nestedInLoop;
        this.nestedInRecursion = nestedInRecursion;
        this.idsTryCatchBlockSurrounding = idsTryCatchBlockSurrounding;
        this.ignored = ignored;
        this.filledByUser = filledByUser;
        this.value = value;
        this.originalValueUuid = originalValueUuid;
        this.readMethodForField = readMethodForField;
        this.staticReadMethodForField = staticReadMethodForField;
        this.readMethodModifier = readMethodModifier;
        this.fieldAccess = fieldAccess;
    }

    public void setIndex(final Integer index) {
        this.index = index;
    }

    public void setCopiedFrom(final Integer copiedFrom) {
        this.copiedFrom = copiedFrom;
    }

    // Replaces the value without calling valueUpdated, so listeners are not told.
    public void setValue(final Value value) {
        this.value = value;
    }

    public void setIgnored(final boolean ignored) {
        this.ignored = ignored;
    }

    public void setFilledByUser(final boolean filledByUser) {
        this.filledByUser = filledByUser;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public HashContent getModelFingerprint() {
        return modelFingerprint;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Integer> getIdsTryCatchBlockSurrounding() {
        return idsTryCatchBlockSurrounding;
    }

    @JsonIgnore
    public void addInputParameterListener(final InputParameterListener inputParameterListener) {
        this.listener.add(inputParameterListener);
    }

    @JsonIgnore
    public void valueUpdated() {
        // Iterates over a snapshot of the list. A listener that registers another listener during
        // the callback does not cause a ConcurrentModificationException, and the new listener is
        // first called on the next update.
        new ArrayList<>(this.listener).forEach(listener -> listener.inputParameterChanged(this));
    }

    public void updateTypeName(final String oldTypeName, final String newTypeName) {
        // A parameter with no value has nothing to rename.
        if (this.getValue() != null) {
            this.getValue().updateTypeName(oldTypeName, newTypeName);
        }
    }

    @JsonIgnore
    public boolean hasUnknownValue() {
        // Example: a value of type UNKNOWN on an ignored parameter gives false, because ignored
        // always wins. With ignored false, the same value gives true without the exercised method
        // being looked at, since the || short-circuits.
        boolean unknown = (this.value != null && this.value.getIxnevioType().equals(IxnevioType.UNKNOWN))
                || hasUnknownValueOnMethodExercised();
        return !this.ignored && unknown;
    }

    public boolean hasUnknownValueOnMethodExercised() {
        // The exercised method is only inspected when the value is not an OBJECT, and a null value
        // counts as not an OBJECT. For example, an OBJECT value whose exercised method returns
        // UNKNOWN gives false here.
        boolean isObject = this.value != null && IxnevioType.OBJECT.equals(this.value.getIxnevioType());
        if (!isObject && !this.ignored) {
            // A null methodExercised gives false. When it is present, its return value must be
            // non-null.
            return (this.methodExercised != null && this.methodExercised.getReturnValue().getIxnevioType().equals(IxnevioType.UNKNOWN))
                    || (this.methodExercised != null && this.methodExercised.getParameters().stream()
                    .anyMatch(param -> param.getValue().getIxnevioType().equals(IxnevioType.UNKNOWN)));
        }
        return false;
    }

    public boolean hasAnyUnfilledValue() {
        // A missing value counts as filled, so for a parameter with no value only the exercised
        // method can make it unfilled.
        boolean filled = this.value == null || this.value.isFilled();
        return !this.ignored && (!filled || hasAnyUnfilledValueOnMethodExercised());
    }

    public boolean hasAnyUnfilledValueOnMethodExercised() {
        final boolean isObject = this.value != null && this.value.getIxnevioType().equals(IxnevioType.OBJECT);
        // A REAL value excuses an unfilled return of the exercised method, but not unfilled
        // arguments.
        final boolean isReal = this.value != null && this.value.getIxnevioType().equals(IxnevioType.REAL);
        if (!isObject && !this.ignored) {
            // Example: a REAL value with an unfilled return and all arguments filled gives false;
            // the same case with one unfilled argument gives true.
            boolean returnIsNotFilled = this.methodExercised != null && !this.methodExercised.getReturnValue().isFilled() && !isReal;
            boolean parametersAreNotFilled = this.methodExercised != null && this.methodExercised.getParameters().stream()
                    .anyMatch(param -> !param.getValue().isFilled());
            return returnIsNotFilled || parametersAreNotFilled;
        }
        return false;
    }

    public void fillWithSuggestedValues(final ClassLoader classLoader, final Map<String, Object> suggestedValues) {
        // Ignored parameters are left untouched. One filler is built per call and shared by all
        // the values below, and it receives filledByUser.
        if (!this.ignored) {
            final var suggestedValueFiller = new SuggestedValueFiller(classLoader, suggestedValues, this.filledByUser);
            // Only INPUT parameters are filled in input mode. Every other type uses the non-input
            // mode, and for a STATIC parameter that mode also applies to its field access and
            // exercised method.
            final boolean isInput = InputParameterType.INPUT == this.type;
            // A STATIC parameter's own value goes through the mock path instead of the named fill.
            if (InputParameterType.STATIC == this.type) {
                suggestedValueFiller.fillStaticUnknownWithMock(this.value);
            } else {
                suggestedValueFiller.fill(isInput, this.value, this.getName());
            }
            if (this.fieldAccess != null) {
                suggestedValueFiller.fill(isInput, this.fieldAccess.getReturnValue(), this.getName());
            }
            if (this.methodExercised != null) {
                // The return value is filled under a derived name, for example return_of_getId for
                // a method named getId. Each argument uses its own parameter name.
                suggestedValueFiller.fill(isInput, this.methodExercised.getReturnValue(), "return_of_" + this.methodExercised.getName());
                this.methodExercised.getParameters()
                        .forEach(param -> suggestedValueFiller.fill(isInput, param.getValue(), param.getName()));
            }
        }
    }

    public InputParameter copy() {
        // value and methodExercised are copied. modelFingerprint, idsTryCatchBlockSurrounding and
        // fieldAccess are passed by reference and shared with the new object, which starts with no
        // listeners.
        final var copiedValue = this.getValue() != null ? this.getValue().copy() : null;
        return new InputParameter(
                type,
                name,
                modelFingerprint,
                index,
                copiedFrom,
                methodExercised != null ? methodExercised.copy() : null,
                nestedInLoop,
                nestedInRecursion,
                idsTryCatchBlockSurrounding,
                ignored,
                filledByUser,
                copiedValue,
                originalValueUuid,
                readMethodForField,
                staticReadMethodForField,
                readMethodModifier,
                fieldAccess);
    }

    // With keepContent true, the nested methodExercised, value and fieldAccess are updated in
    // place, so each one this object holds must be non-null whenever the matching one in other is.
    // A null in other leaves this object's current one unchanged. With keepContent false,
    // methodExercised and value become fresh copies and fieldAccess becomes the same instance as
    // in other.
    public void copy(final ClassLoader classLoader, final InputParameter other, final boolean keepContent) {
        this.type = other.type;
        this.name = other.name;
        this.modelFingerprint = other.modelFingerprint;
        this.index = other.index;
        this.copiedFrom = other.copiedFrom;
        if (keepContent) {
            if (other.methodExercised != null) {
                this.methodExercised.copy(classLoader, other.methodExercised, true);
            }
            if (other.value != null) {
                this.value.copy(classLoader, other.value, true);
            }
            if (other.fieldAccess != null) {
                this.fieldAccess.copy(classLoader, other.fieldAccess, true);
            }
        } else {
            this.methodExercised = other.methodExercised != null ? other.methodExercised.copy() : null;
            this.value = other.value != null ? other.value.copy() : null;
            this.fieldAccess = other.fieldAccess;
        }
        this.nestedInLoop = other.nestedInLoop;
        this.nestedInRecursion = other.nestedInRecursion;
        // The id list is shared with other, not copied.
        this.idsTryCatchBlockSurrounding = other.idsTryCatchBlockSurrounding;
        this.ignored = other.ignored;
        this.filledByUser = other.filledByUser;
        this.originalValueUuid = other.originalValueUuid;
        this.readMethodForField = other.readMethodForField;
        this.staticReadMethodForField = other.staticReadMethodForField;
    }

    /**
     * Indicates if this inputParameter contains similar value inside
     *
     * @param toFind the value to find inside this
     * @return true if found, false otherwise
     */
    public Boolean relatedToValue(final Value toFind) {
        // Without a value of its own, the parameter is reported as unrelated, even if its
        // exercised method holds a Value with the same UUID.
        if (this.value == null) {
            return false;
        }

        // Matching is by UUID only. It checks the own value, then the exercised method's return
        // value, then each of its argument values; fieldAccess is not checked.
        return this.value.hasSameUuid(toFind)
                || (methodExercised != null && methodExercised.getReturnValue().hasSameUuid(toFind))
                || (methodExercised != null && methodExercised.getParameters().stream().anyMatch(param -> param.getValue().hasSameUuid(toFind)));
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof InputParameter) {
            InputParameter that = (InputParameter) o;
            // equals leaves out modelFingerprint, copiedFrom, readMethodModifier and the
            // listeners, so two parameters that differ only in those are equal.
            return new EqualsBuilder()
                    .append(nestedInLoop, that.nestedInLoop)
                    .append(index, that.index)
                    .append(nestedInRecursion, that.nestedInRecursion)
                    .append(idsTryCatchBlockSurrounding, that.idsTryCatchBlockSurrounding)
                    .append(type, that.type)
                    .append(name, that.name)
                    .append(methodExercised, that.methodExercised)
                    .append(value, that.value)
                    .append(ignored, that.ignored)
                    .append(filledByUser, that.filledByUser)
                    .append(originalValueUuid, that.originalValueUuid)
                    .append(readMethodForField, that.readMethodForField)
                    .append(staticReadMethodForField, that.staticReadMethodForField)
                    .append(fieldAccess, that.fieldAccess)
                    .isEquals();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields compared in equals, leaving out readMethodForField and
        // staticReadMethodForField, so equal objects still get equal hashes.
        return new HashCodeBuilder(17, 37)
                .append(type)
                .append(name)
                .append(index)
                .append(methodExercised)
                .append(nestedInLoop)
                .append(nestedInRecursion)
                .append(idsTryCatchBlockSurrounding)
                .append(value)
                .append(ignored)
                .append(filledByUser)
                .append(originalValueUuid)
                .append(fieldAccess)
                .toHashCode();
    }

    @JsonIgnore
    public List<Value> getAllValues() {
        List<Value> toReturn = new ArrayList<>();
        // The own value is added as a single entry, while the exercised method's values are
        // expanded through getAllValues.
        if (this.value != null) {
            toReturn.add(this.value);
        }
        toReturn.addAll(getMethodExercisedValues());
        return toReturn;
    }

    @JsonIgnore
    public List<Value> getMethodExercisedValues() {
        List<Value> toReturn = new ArrayList<>();
        if (this.methodExercised != null) {
            // The return value's values come first, then each argument's in order. The exercised
            // method's return value must be non-null.
            toReturn.addAll(this.methodExercised.getReturnValue().getAllValues());

            this.methodExercised.getParameters().forEach(param -> {
                toReturn.addAll(param.getValue().getAllValues());
            });
        }
        return toReturn;
    }

    @Override
    public String toString() {
        // Only the kind, the name and the three flags are printed, so values never appear in this
        // text.
        return "InputParameter{" +
                "type=" + type +
                ", name='" + name + '\'' +
                ", nestedInLoop=" + nestedInLoop +
                ", nestedInRecursion=" + nestedInRecursion +
                ", ignored=" + ignored +
                '}';
    }

    public InputParameterType getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }

    public Integer getIndex() {
        return this.index;
    }

    public Integer getCopiedFrom() {
        return this.copiedFrom;
    }

    public MethodExercised getMethodExercised() {
        return this.methodExercised;
    }

    public boolean isNestedInLoop() {
        return this.nestedInLoop;
    }

    public boolean isNestedInRecursion() {
        return this.nestedInRecursion;
    }

    public boolean isFilledByUser() {
        return this.filledByUser;
    }

    public Value getValue() {
        return this.value;
    }

    public FieldAccess getFieldAccess() {
        return this.fieldAccess;
    }

    public boolean isIgnored() {
        return this.ignored;
    }

    public String getOriginalValueUuid() {
        return this.originalValueUuid;
    }

    public String getReadMethodForField() {
        return this.readMethodForField;
    }

    public boolean isStaticReadMethodForField() {
        return this.staticReadMethodForField;
    }

    public AccessModifiers getReadMethodModifier() {
        return this.readMethodModifier;
    }

}
