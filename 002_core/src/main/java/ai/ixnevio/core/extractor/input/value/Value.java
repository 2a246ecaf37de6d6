/*
 * Holds one value recorded by the extractor: a kind (IxnevioType), declared, original and generic
 * type names, and a Content whose nested Values make the structure recursive. When content is set,
 * listeners already on a value are handed to its direct nested values, and valueUpdated sends
 * change notifications out to them. The copyWithCopySuggestedListener variants link two values
 * both ways. isFilled and isFilledForReflection judge completeness from the kind and content,
 * toTextFormat renders a Java source expression, and buildFingerprint renders a comparable key.
 * Instances come from the constructors, the builder or JSON through the annotated creator, and
 * JSON skips the listeners and both reflection fields.
 */
package ai.ixnevio.core.extractor.input.value;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.BuilderContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.InputStreamContent;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromNewInstance;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Mutable, and equals and hashCode read mutable fields, so a Value kept in a hash-based collection
 * must not have those fields changed while it is stored there.
 */
public class Value{

    /**
     * Drives isFilled, toTextFormat and typeToString, and decides whether setValueType recomputes
     * the kind; the annotated constructor and setIxnevioType refuse null.
     */
    private IxnevioType ixnevioType;
    /**
     * Its concrete subtype decides which nested values setContent, getAllValues and
     * getContentValuePrivate visit.
     */
    private Content content;
    /**
     * Second content, consulted by isFilledForReflection for COLLECTION, ARRAY and OBJECT kinds
     * and by the EXCEPTION branch of isFilled; copy(ClassLoader, Value, boolean) copies it only
     * when the flag is false.
     */
    private Content suggestedContent;
    private String valueType;
    /**
     * typeToString uses this instead of valueType for EXCEPTION values.
     */
    private String originalValueType;
    private String genericValueType;
    private String uuid;
    private boolean fixed;
    private String collectionUuid;
    private String nameForMock;
    private boolean equalsMethodPresent;
    private String explicitCastForOverloadedMethods;
    @JsonIgnore
    private final List<ValueListener> valueListeners = new ArrayList<>();
    private boolean explicitCastNeeded;
    @JsonIgnore
    //Used when the object has been instantiated using reflection
    private Object objectReturnedUsingReflection = null;

    @JsonIgnore
    private boolean needReflectionSecondCheck = false;

    /**
     * Jackson matches arguments by property name; listeners start empty, the reflection object
     * null and the second-check flag false.
     */
    @JsonCreator
    public Value(@JsonProperty("ixnevioType") IxnevioType ixnevioType,
                          @JsonProperty("content") Content content,
                          @JsonProperty("suggestedContent") Content suggestedContent,
                          @JsonProperty("valueType") String valueType,
                          @JsonProperty("originalValueType") String originalValueType,
                          @JsonProperty("genericValueType") String genericValueType,
                          @JsonProperty("uuid") String uuid,
                          @JsonProperty("fixed") boolean fixed,
                          @JsonProperty("collectionUuid") String collectionUuid,
                          @JsonProperty("nameForMock") String nameForMock,
                          @JsonProperty("equalsMethodPresent") boolean equalsMethodPresent,
                          @JsonProperty("explicitCastNeeded") boolean explicitCastNeeded,
                          @JsonProperty("explicitCastForOverloadedMethods") String explicitCastForOverloadedMethods) {
        // Every other public constructor delegates here, so none of them accepts a null
        // ixnevioType.
        if (ixnevioType == null) {
            throw new IllegalArgumentException("ixnevioType cannot be null");
        }
        this.ixnevioType = ixnevioType;
        this.content = content;
        this.suggestedContent = suggestedContent;
        this.valueType = valueType;
        this.originalValueType = originalValueType;
        this.genericValueType = genericValueType;
        this.uuid = uuid;
        this.fixed = fixed;
        this.collectionUuid = collectionUuid;
        this.nameForMock = nameForMock;
        this.equalsMethodPresent = equalsMethodPresent;
        this.explicitCastNeeded =explicitCastNeeded;
        this.explicitCastForOverloadedMethods = explicitCastForOverloadedMethods;
    }

    /**
     * collectionUuid, nameForMock and explicitCastForOverloadedMethods start null, and both
     * boolean flags false.
     */
    public Value(IxnevioType ixnevioType, Content content, Content suggestedContent, String valueType, String originalValueType, String genericValueType, String uuid, boolean fixed) {
        this(ixnevioType, content, suggestedContent, valueType, originalValueType, genericValueType, uuid, fixed, null, null, false, false, null);
    }

    /**
     * No suggested content and no original type.
     */
    public Value(IxnevioType ixnevioType, Content content, String valueType, String genericValueType, String uuid, boolean fixed) {
        this(ixnevioType, content, null, valueType, null, genericValueType, uuid, fixed);
    }

    /**
     * uuid null and not fixed; the shorter constructors below chain through here with more nulls.
     */
    public Value(IxnevioType ixnevioType, Content content, String valueType, String genericValueType) {
        this(ixnevioType, content, valueType, genericValueType, null, false);
    }

    public Value(IxnevioType ixnevioType, Content content, String valueType) {
        this(ixnevioType, content, valueType, null, null, false);
    }

    public Value(IxnevioType ixnevioType, String valueType) {
        this(ixnevioType, null, valueType, null, null, false);
    }

    public Value(IxnevioType ixnevioType) {
        this(ixnevioType, null, null, null, null, false);
    }
    
    public void setSuggestedContent(Content content) {
        this.suggestedContent = content;
    }

    @JsonIgnore
    public Object getSuggestedContentValue() {
        // Same subtype mapping as getContentValue, applied to the suggested content.
        return getContentValuePrivate(suggestedContent);
    }

    @JsonIgnore
    public Object getContentValue() {
        return getContentValuePrivate(content);
    }

    @JsonIgnore
    // if content is enum or object, return the toString value
    public String getContentValueToString() {
        // Null when the content is null or its subtype has no mapping, so callers cannot tell
        // those two cases apart.
        Object contentValuePrivate = getContentValuePrivate(content);
        return contentValuePrivate == null ? null : contentValuePrivate.toString();
    }

    @JsonIgnore
    public Object getContentValuePrivate(Content c) {
        // Checks run in this order and the first match wins. RegularContent yields its raw value,
        // the collection, input stream and array kinds yield their values containers, and a
        // NewInstanceContent is returned as the Content object itself.
        if (c == null) {
            return null;
        }
        if (c instanceof NewInstanceContent) {
            return c;
        }
        if (c instanceof RegularContent rc) {
            return rc.getValue();
        }
        if (c instanceof CollectionContent cc) return cc.getValues();
        if (c instanceof InputStreamContent ic) {
            return ic.getValues();
        }
        if (c instanceof ArrayContent ic) {
            return ic.getValues();
        }
        // Every other subtype, such as PairContent, OptionalContent or BuilderContent, maps to
        // null.
        return null;
    }

    public void setContent(Content content) {
        // Compares by identity only, so setting the same instance again adds no listeners twice,
        // while an equal but distinct content counts as new.
        if (content != this.content) {
            this.content = content;

            // Only listeners registered before this call reach the nested values, and only one
            // level down, since addValueListener does not propagate further. Contents not handled
            // here, such as pair or optional contents, pass no listeners on.
            if (content instanceof NewInstanceContent nic) {
                nic.getParameters().stream()
                        .map(ParameterExercised::getValue)
                        .forEach(this::addListenerForContentValue);
            }

            if (content instanceof CollectionContent cc) {
                cc.getParameters().stream()
                        .map(ParameterExercised::getValue)
                        .forEach(this::addListenerForContentValue);
                // Null elements are skipped; constructor parameters are not filtered.
                cc.getValues().stream().filter(Objects::nonNull).forEach(this::addListenerForContentValue);
            }

            if (content instanceof ArrayContent ic) {
                // Array elements live in a map, so its values are the nested Values.
                ic.getValues().values().forEach(this::addListenerForContentValue);
            }
        }
    }

    private void addListenerForContentValue(Value value) {
        // Skips listeners whose wantToListenContentValues is false; nothing stops the same
        // listener from being added to a nested value more than once.
        valueListeners.forEach(vl -> {
            if (vl.wantToListenContentValues()) {
                value.addValueListener(vl);
            }
        });
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public void setNameForMock(String nameForMock) {
        this.nameForMock = nameForMock;
    }

    public void setIxnevioType(IxnevioType ixnevioType) {
        if (ixnevioType == null) {
            throw new IllegalArgumentException("ixnevioType cannot be null");
        }
        this.ixnevioType = ixnevioType;
    }

    public void setOriginalValueType(String originalValueType) {
        this.originalValueType = originalValueType;
    }

    /**
     * valueType is stored first so the type lookup below uses the new one. The five listed kinds
     * keep their ixnevioType whatever the new type is.
     */
    public void setValueType(ClassLoader classLoader, String valueType) {
        this.valueType = valueType;
        // if value type has changed then ixnevioType should change accordingly too, except for the listed types
        if (!List.of( IxnevioType.MOCK, IxnevioType.EXCEPTION, IxnevioType.OBJECT, IxnevioType.NULL, IxnevioType.PRIVATE_INNER_CLASS ).contains(ixnevioType)) {
            // Recomputed from the class name alone through the given loader, and whatever kind
            // that lookup yields replaces the old one.
            ixnevioType = IxnevioType.getIxnevioType(classLoader, valueType);
        }
    }

    public void setGenericValueType(String genericValueType) {
        this.genericValueType = genericValueType;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setCollectionUuid(String collectionUuid) {
        this.collectionUuid = collectionUuid;
    }

    public boolean getFixed() {
        return fixed;
    }

    public void addValueListener(ValueListener valueListener) {
        // No duplicate check, so adding the same listener twice gives two notifications per
        // update.
        valueListeners.add(valueListener);
    }

    public void setEqualsMethodPresent(boolean equalsMethodPresent) {
        this.equalsMethodPresent = equalsMethodPresent;
    }

    public void setExplicitCastNeeded(boolean explicitCastNeeded) {
        this.explicitCastNeeded = explicitCastNeeded;
    }

    public void setExplicitCastForOverloadedMethods(String explicitCastForOverloadedMethods) {
        this.explicitCastForOverloadedMethods = explicitCastForOverloadedMethods;
    }

    @JsonIgnore
    public void valueUpdated() {
        // A plain update is not forced.
        valueUpdated(false);
    }

    @JsonIgnore
    public void valueUpdated(Boolean forced) {
        // forced must not be null, because it is unboxed for the next overload. The set starts
        // with this value and is a mutable HashSet, unlike Set.of, so listeners may add to it.
        valueUpdated(forced, new HashSet<>(Set.of(this)));
    }

    @JsonIgnore
    public void valueUpdated(boolean forced, Set<Value> parameters) {
        // Runs listeners in registration order over the live ArrayList, so adding a listener to
        // this same value from inside valueChanged makes the iterator throw
        // ConcurrentModificationException.
        for (ValueListener listener : valueListeners) {
            listener.valueChanged(this, forced, parameters);
        }
    }

    @JsonIgnore
    public List<Value> getAllValues() {
        // Flattens depth first: this value first, then each nested value followed by its own
        // nested values. Duplicates are kept.
        return getAllValuesPrivate(content);
    }

    @JsonIgnore
    public List<Value> getAllValuesFromSuggestedContent() {
        // Only this top level reads the suggested content; nested values contribute through
        // getAllValues, which reads their regular content.
        return getAllValuesPrivate(suggestedContent);
    }

    @JsonIgnore
    private List<Value> getAllValuesPrivate(Content c) {
        // Example: a PairContent whose key and value have null content gives [this, key, value]; a
        // content subtype with no branch below gives just [this].
        List<Value> values = new ArrayList<>();
        values.add(this);

        // The checks are independent ifs, not else-ifs, so a content matching several types
        // contributes once for each match.
        if (c instanceof StaticMethodReturnContent smrc) {
            values.addAll(smrc.getParameters().stream()
                    .map(ParameterExercised::getValue)
                    .map(Value::getAllValues)
                    .flatMap(List::stream)
                    .toList()
            );
            values.addAll(smrc.getPropertiesMap().values().stream()
                    .map(Value::getAllValues)
                    .flatMap(List::stream)
                    .toList()
            );
        }
        if (c instanceof BuilderContent qpbc) {
            values.addAll(qpbc.getPropertiesMap().values().stream()
                    .map(Value::getAllValues)
                    .flatMap(List::stream)
                    .toList()
            );
        }
        if (c instanceof NewInstanceContent nic) {
            values.addAll(nic.getParameters().stream()
                    .map(ParameterExercised::getValue)
                    .map(Value::getAllValues)
                    .flatMap(List::stream)
                    .toList()
            );
            values.addAll(nic.getPropertiesMap().values().stream()
                    .map(Value::getAllValues)
                    .flatMap(List::stream)
                    .toList()
            );
        }
        if (c instanceof UnknownObjectContent uoc) {
            values.addAll(uoc.getParameters().stream()
                    .map(ParameterExercised::getValue)
                    .map(Value::getAllValues)
                    .flatMap(List::stream)
                    .toList()
            );
            values.addAll(uoc.getPropertiesMap().values().stream()
                    .map(Value::getAllValues)
                    .flatMap(List::stream)
                    .toList()
            );
        }
        if (c instanceof MethodReturnContentFromNewInstance mrc) {
            values.addAll(mrc.getParameters().stream()
                    .map(ParameterExercised::getValue)
                    .map(Value::getAllValues)
                    .flatMap(List::stream)
                    .toList()
            );
            values.addAll(mrc.getConstructorParameters().stream()
                    .map(ParameterExercised::getValue)
                    .map(Value::getAllValues)
                    .flatMap(List::stream)
                    .toList()
            );
        }
        if (c instanceof MethodReturnContentFromValue vmmrc) {
            // Only the local variable value itself is added, not its nested values, unlike the
            // parameters on the next lines.
            values.add(vmmrc.getLocalVariableValue());
            values.addAll(vmmrc.getParameters().stream()
                    .map(ParameterExercised::getValue)
                    .map(Value::getAllValues)
                    .flatMap(List::stream)
                    .toList()
            );
        }
        if (c instanceof CollectionContent collectionContent) {
            values.addAll(collectionContent.getParameters().stream()
                    .map(ParameterExercised::getValue)
                    .map(Value::getAllValues)
                    .flatMap(List::stream)
                    .toList()
            );
            values.addAll(collectionContent.getValues().stream()
                    .filter(Objects::nonNull)
                    .map(Value::getAllValues)
                    .flatMap(List::stream)
                    .toList()
            );
        }
        if (c instanceof InputStreamContent inputStreamContent) {
            values.addAll(
                    inputStreamContent.getValues().stream()
                            .map(Value::getAllValues)
                            .flatMap(List::stream)
                            .toList()
            );
        }
        if (c instanceof ArrayContent arrayContent) {
            values.addAll(
                    arrayContent.getValues().values().stream()
                            .map(Value::getAllValues)
                            .flatMap(List::stream)
                            .toList()
            );
        }
        if (c instanceof PairContent pc) {
            // Both key and value must be non-null here.
            values.addAll(pc.getKey().getAllValues());
            values.addAll(pc.getValue().getAllValues());
        }
        if (c instanceof OptionalContent oc) {
            values.addAll(oc.getValue().getAllValues());
        }
        return values;
    }

    @JsonIgnore
    public boolean isFilled() {
        // Kinds with no content requirement (MOCK, REAL, NULL, NOT_NULL, THIS, ANY, VOID, STATIC,
        // PRIVATE_INNER_CLASS, RESULT_ERROR_MVC_TEST) count as filled. The content kinds need
        // non-null filled content. EXCEPTION is filled when both contents are null or the content
        // is filled, so null content with a suggested content gives false. Any kind not listed,
        // such as UNKNOWN, gives false.
        return  getIxnevioType().equals(IxnevioType.MOCK) ||
                (getIxnevioType().equals(IxnevioType.CLASS)                 && this.content != null && ( this.content.isFilled())) ||
                (getIxnevioType().equals(IxnevioType.REAL))                 ||
                (getIxnevioType().equals(IxnevioType.NULL))                 ||
                (getIxnevioType().equals(IxnevioType.NOT_NULL))             ||
                (getIxnevioType().equals(IxnevioType.THIS))                 ||
                (getIxnevioType().equals(IxnevioType.ANY))                  ||
                (getIxnevioType().equals(IxnevioType.VOID))                 ||
                (getIxnevioType().equals(IxnevioType.STATIC))               ||
                (getIxnevioType().equals(IxnevioType.PRIVATE_INNER_CLASS))  ||
                (getIxnevioType().equals(IxnevioType.EXCEPTION)
                        && ((this.content == null && this.suggestedContent == null)
                        || (this.content != null && this.content.isFilled()))
                ) ||
                (getIxnevioType().equals(IxnevioType.RESULT_ERROR_MVC_TEST)) ||
                (getIxnevioType().equals(IxnevioType.OBJECT)                && this.content != null && (this.content.isFilled())) ||
                (getIxnevioType().equals(IxnevioType.COLLECTION)            && this.content != null && ( this.content.isFilled())) ||
                (getIxnevioType().equals(IxnevioType.ITERATOR)              && this.content != null && ( this.content.isFilled())) ||
                (getIxnevioType().equals(IxnevioType.INPUT_STREAM)          && this.content != null && ( this.content.isFilled())) ||
                (getIxnevioType().equals(IxnevioType.INPUT_STREAM_VALUE)    && this.content != null && ( this.content.isFilled())) ||
                (getIxnevioType().equals(IxnevioType.OPTIONAL)              && this.content != null && ( this.content.isFilled())) ||
                (getIxnevioType().equals(IxnevioType.ARRAY)                 && this.content != null && ( this.content.isFilled())) ||
                (getIxnevioType().equals(IxnevioType.BASIC)                 && this.content != null && ( this.content.isFilled())) ||
                (getIxnevioType().equals(IxnevioType.PAIR)                  && this.content != null && ( this.content.isFilled())) ||
                (getIxnevioType().equals(IxnevioType.STRING_BUILDER)        && this.content != null && ( this.content.isFilled())) ||
                (getIxnevioType().equals(IxnevioType.ENUM)                  && this.content != null && ( this.content.isFilled()));
    }

    @JsonIgnore
    public boolean isFilledForReflection() {
        // THIS and PRIVATE_INNER_CLASS values are never considered instantiable by reflection
        if (List.of(IxnevioType.THIS, IxnevioType.PRIVATE_INNER_CLASS).contains(getIxnevioType())) {
            return false;
        }
        // A NULL value that does carry a valueType falls through to isFilled, which accepts NULL.
        if (IxnevioType.NULL == getIxnevioType() && valueType == null) {
            // not much we can do with this object type
            return false;
        }
        boolean b = isFilled();

        // Falls back to the suggested content only for these three kinds, and only when the
        // regular check failed.
        if (!b && List.of(IxnevioType.COLLECTION, IxnevioType.ARRAY, IxnevioType.OBJECT).contains(getIxnevioType())) {
            b = suggestedContent != null && (suggestedContent.isFilled() || suggestedContent.isFilledForReflection());

            // For OBJECT, a filled suggested content alone is not enough. Example: content null,
            // suggested filled and no reflection object gives false here, and the final line also
            // gives false; with a reflection object, the final line returns true.
            if (getIxnevioType() == IxnevioType.OBJECT && objectReturnedUsingReflection == null) {
                b = false;
            }
        }

        // Checked after b is computed, so it overrides both a filled value and a present
        // reflection object.
        if (needReflectionSecondCheck) {
            // reflection has to be checked again, so report as not filled
            return false;
        }

        // A reflection object on its own makes the value count as instantiable, even when content
        // checks failed.
        return b || objectReturnedUsingReflection != null;
    }

    @JsonIgnore
    public boolean isHasSomePrivateInnerClassInside() {
        // Looks at the kind and the regular content only; makeAsNotNullInCaseOfPrivateInnerClass
        // checks the suggested content as well.
        return getIxnevioType().equals(IxnevioType.PRIVATE_INNER_CLASS) || (this.content != null && ( this.content.hasSomePrivateInnerClassInside() ));
    }

    /**
     * Both contents are copied through Content.copy, while strings and the reflection object are
     * shared by reference; listeners are not copied.
     */
    public Value copy( ) {
        Value value = new Value(this.ixnevioType,
                (content == null ? null : content.copy()),
                (suggestedContent == null ? null : suggestedContent.copy()),
                valueType,
                originalValueType,
                genericValueType,
                uuid,
                fixed,
                collectionUuid,
                nameForMock,
                equalsMethodPresent,
                explicitCastNeeded,
                explicitCastForOverloadedMethods
        );
        value.setObjectReturnedUsingReflection(this.objectReturnedUsingReflection);
        value.setNeedReflectionSecondCheck(this.needReflectionSecondCheck);
        return value;
    }

    /**
     * Shares the content and suggested content instances with this value, so changes inside those
     * objects show in both.
     */
    private Value copyKeepingSameSuggestedAndContent( ) {
        Value copyWithSameContent = new Value(this.ixnevioType, content, suggestedContent, valueType, originalValueType, genericValueType, uuid, fixed, collectionUuid, nameForMock, equalsMethodPresent, explicitCastNeeded, explicitCastForOverloadedMethods);
        copyWithSameContent.setObjectReturnedUsingReflection(this.objectReturnedUsingReflection);
        copyWithSameContent.setNeedReflectionSecondCheck(this.needReflectionSecondCheck);
        return copyWithSameContent;
    }

    // 2 way listeners between this value and its copy
    public Value copyWithCopySuggestedListener(final ClassLoader loader ) {
        // The copy starts without this value's existing listeners; only the pair added below links
        // the two.
        Value copyWithSameContent = copyKeepingSameSuggestedAndContent();

        // Each side gets a listener pointing at the other, so an update on either one reaches its
        // partner.
        addValueListener(new CopySuggestedContentValueListener(loader, copyWithSameContent));
        copyWithSameContent.addValueListener(new CopySuggestedContentValueListener(loader, this));
        return copyWithSameContent;
    }

    /**
     * Copies the given value into this one and links both with 2 way suggested content listeners
     */
    public void copyWithCopySuggestedListener(final ClassLoader classLoader, final Value value) {
        // Copies without the allowed-only flag, so content and suggested content are overwritten.
        // The links are added after copying, so setContent inside the copy does not push these new
        // listeners onto nested values.
        copy(classLoader, value);
        addValueListener(new CopySuggestedContentValueListener(classLoader, value));
        value.addValueListener(new CopySuggestedContentValueListener(classLoader, this));
    }

    /**
     * Works on a copy and leaves this value unchanged. A private inner class inside the regular
     * content alone does not trigger the collapse; only the kind or the suggested content does.
     */
    public Value makeAsNotNullInCaseOfPrivateInnerClass() {
        Value copy = copy();
        boolean hasPrivateInnerClass = copy.ixnevioType == IxnevioType.PRIVATE_INNER_CLASS;
        boolean hasSuggestedContentPrivateInnerClass = copy.suggestedContent != null && copy.suggestedContent.hasSomePrivateInnerClassInside();
        if (hasPrivateInnerClass || hasSuggestedContentPrivateInnerClass) {
            // Collapses to a fixed NOT_NULL with no content, which isFilled accepts regardless of
            // content.
            copy.ixnevioType = IxnevioType.NOT_NULL;
            copy.content = null;
            copy.suggestedContent = null;
            copy.fixed = true;
        }
        return copy;
    }

    public Value copy(final ClassLoader classLoader, final Value value) {
        // Mutates and returns this value rather than a new one.
        return copy(classLoader, value, false);
    }

    public Value copy(final ClassLoader classLoader, final Value value, final boolean copyContentOnlyIfAllowed) {
        // ixnevioType is overwritten first, so the UNKNOWN check below sees the other value's
        // type, not this one's.
        this.ixnevioType = value.ixnevioType;
        ClassUtil cu = new ClassUtil(classLoader);

        // avoid copying type if less precise than the other
        if (!cu.isSecondClassInheritsFromFirstOrSame(value.valueType, this.valueType)) {
            this.valueType = value.valueType;
        } else {
            // resolve an UNKNOWN ixnevioType from the kept value type
            if (this.ixnevioType == IxnevioType.UNKNOWN) {
                // Can turn the copied UNKNOWN into a concrete kind derived from the more precise
                // type that was kept.
                IxnevioType st = IxnevioType.getIxnevioType(classLoader, this.valueType);
                if (st != IxnevioType.UNKNOWN) {
                    this.ixnevioType = st;
                }
            }
        }
        this.originalValueType = value.originalValueType;

        // avoid copying generic type if less precise than the other
        if (!cu.isSecondClassInheritsFromFirstOrSame(value.genericValueType, this.genericValueType)) {
            // Same rule for the generic type; originalValueType above is copied unconditionally.
            this.genericValueType = value.genericValueType;
        }
        // collectionUuid and explicitCastForOverloadedMethods are not copied and keep this value's
        // own settings.
        this.uuid = value.uuid;

        // content of a fixed value without suggested content is kept when copying only if allowed
        if (!copyContentOnlyIfAllowed || !this.fixed || this.suggestedContent != null) {
            // Goes through setContent, so this value's current listeners reach the new nested
            // values.
            setContent(value.content);
        }

        if (!copyContentOnlyIfAllowed) {
            // With the flag set, this value keeps its own suggested content.
            setSuggestedContent(value.suggestedContent);
        }

        this.setEqualsMethodPresent(value.equalsMethodPresent);
        this.explicitCastNeeded = value.explicitCastNeeded;
        this.nameForMock = value.nameForMock;
        // The reflection object is shared by reference with the source value.
        this.objectReturnedUsingReflection = value.objectReturnedUsingReflection;
        this.needReflectionSecondCheck = value.needReflectionSecondCheck;
        return this;
    }

    public String toTextFormat() {
        // Uses DefaultClassNameExtractor to turn type names into source text.
        return toTextFormat(new DefaultClassNameExtractor());
    }

    public String toTextFormat(final ClassNameExtractor classNameExtractor) {
        // Example: valueType java.time.DayOfWeek with content MONDAY gives DayOfWeek.MONDAY if the
        // extractor returns the simple name. Content that is not an Enum falls back to its
        // toString, and null content would throw.
        if(this.ixnevioType == IxnevioType.ENUM) {
            Object contentValue = getContentValue();
            String name = contentValue instanceof Enum en ? en.name() : contentValue.toString();
            return classNameExtractor.extractTypeName(valueType) + "." + name;
        }
        // Callers receive null rather than source text for these two kinds.
        if (List.of(IxnevioType.NULL, IxnevioType.PRIVATE_INNER_CLASS).contains(this.ixnevioType))
            return null;
        if (this.ixnevioType == IxnevioType.THIS)
            return "target";
        if (this.ixnevioType == IxnevioType.CLASS) {
            // Example: genericValueType java.lang.String gives the extracted name plus .class; a
            // generic type containing a wildcard falls back to the content value instead.
            final String prefix = getGenericValueType() != null && !getGenericValueType().contains("?") ? getGenericValueType() : getContentValue().toString(); // wildcard generic types fall back to the content value
            return classNameExtractor.extractTypeName(prefix) + ".class";
        }

        // A switch on a null String throws NullPointerException, so other kinds need a non-null
        // valueType. Examples: long 5 gives 5L, float 1.5 gives Float.parseFloat("1.5"), byte 3
        // gives (byte) 3, and BigDecimal 2.50 gives new BigDecimal("2.50"), which keeps the exact
        // digits.
        return switch (valueType) {
            case "java.lang.String" -> "\"" + escape(getContentValue()) + "\"";
            case "java.lang.Long", "long" ->  getContentValue() + "L";
            case "java.lang.Float", "float" ->  "Float.parseFloat(\"" + getContentValue() + "\")";
            case "java.lang.Double", "double" ->  "Double.parseDouble(\"" + getContentValue() + "\")";
            case "java.lang.Byte", "byte" ->  "(byte) " + getContentValue();
            case "java.lang.Character", "char" -> "'" + treatChar(getContentValue()) +  "'";
            case "java.lang.Short", "short" ->  "(short) " + getContentValue();
            case "java.lang.Integer", "int" ->  getContentValue().toString();
            case "java.math.BigDecimal" ->  "new BigDecimal(\"" + getContentValue() + "\")";
            case "java.math.BigInteger" ->  "new BigInteger(\"" + getContentValue() + "\")";
            // Other types use the content's own toString, or null when there is no content.
            default -> getContent() != null ? getContent().toString() : null;
        };
    }

    private String treatChar(Object charValue) {
        // Content stored as an Integer code is cast to char first, so 65 renders as 'A' rather
        // than '65'.
        if (charValue instanceof Integer intAsChar) {
            charValue = (char) intAsChar.intValue();
        }
        return escape(charValue);
    }

    private String escape(final Object chars) {
        // StringEscapeUtils.escapeJava escapes quotes, backslashes and control characters, so a"b
        // becomes a\"b inside the literal; null input returns null.
        return
            Objects.isNull(chars) ?
                    null :
                    StringEscapeUtils.escapeJava(chars.toString());
    }

    public String typeToString(boolean fullName) {
        // EXCEPTION values are named by originalValueType, and every other kind by valueType; both
        // forms use the generic type.
        if (fullName) {
            if (this.ixnevioType == IxnevioType.EXCEPTION) {
                return ClassUtil.typeWithGenericsToString(originalValueType, genericValueType);
            }
            return ClassUtil.typeWithGenericsToString(valueType, genericValueType);
        }
        if (this.ixnevioType == IxnevioType.EXCEPTION) {
            return ClassUtil.typeToString(originalValueType, genericValueType);
        }
        return ClassUtil.typeToString(valueType, genericValueType);
    }

    /**
     * uuid, collectionUuid, nameForMock and the listeners are left out, so values differing only
     * in those share a fingerprint. Example shape:
     * "ixnevioType:NULL/fixed:true/type:<type>:(equalsMethodPresent:false)".
     */
    public String buildFingerprint() {
        // Only valueType and genericValueType go into the type part; originalValueType does not.
        String ct = ClassUtil.fullTypeWithGenericsToString(valueType, genericValueType);
        String result = "ixnevioType:%s/fixed:%s/type:%s".formatted(ixnevioType.toString(), fixed, ct);

        // A content section appears only for non-null content with a non-empty fingerprint, and
        // the suggested content gets its own separately labelled section.
        if (content != null) {
            String contentFingerPrint = content.buildFingerprint();
            if (!contentFingerPrint.isEmpty()) {
                // contentFingerPrint may be empty in some cases
                result = result + ":(content:%s)".formatted(contentFingerPrint);
            }
        }

        if (suggestedContent != null) {
            String contentFingerPrint = suggestedContent.buildFingerprint();
            if (!contentFingerPrint.isEmpty()) {
                // contentFingerPrint may be empty in some cases
                result = result + ":(suggestedContent:%s)".formatted(contentFingerPrint);
            }
        }

        // Always appended last, so every fingerprint ends with this segment; explicitCastNeeded is
        // not part of the key.
        result = result + ":(equalsMethodPresent:%s)".formatted(equalsMethodPresent);

        return result;
    }

    public void updateTypeName(final String originalTypeName, final String toTypeName) {
        // Exact string match on valueType only; originalValueType and genericValueType are left as
        // they are.
        if (Objects.equals(valueType, originalTypeName)) {
            valueType = toTypeName;
        }

        // Both contents are asked to update whether or not valueType matched.
        if (content != null) content.updateType(originalTypeName, toTypeName);
        if (suggestedContent != null) suggestedContent.updateType(originalTypeName, toTypeName);
    }

    @Override
    public String toString() {
        // Omits suggested content, the type variants and the flags, so two different values can
        // print the same.
        return "Value{" +
                "ixnevioType=" + ixnevioType +
                ", value=" + content +
                ", valueType='" + valueType + '\'' +
                ", uuid='" + uuid + '\'' +
                ", fixed=" + fixed +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o instanceof Value value) {
            // Compares every field hashCode uses. Listeners, the reflection object, the
            // second-check flag and explicitCastForOverloadedMethods are not compared, and content
            // is compared through Content.equals.
            return new EqualsBuilder()
                    .append(ixnevioType, value.ixnevioType)
                    .append(content, value.content)
                    .append(suggestedContent, value.suggestedContent)
                    .append(valueType, value.valueType)
                    .append(originalValueType, value.originalValueType)
                    .append(genericValueType, value.genericValueType)
                    .append(uuid, value.uuid)
                    .append(collectionUuid, value.collectionUuid)
                    .append(fixed, value.fixed)
                    .append(nameForMock, value.nameForMock)
                    .append(equalsMethodPresent, value.equalsMethodPresent)
                    .append(explicitCastNeeded, value.explicitCastNeeded)
                    .isEquals();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Covers the same fields as equals, so equal values get equal hashes; the order of appends
        // differs from equals, which does not matter for the hash contract.
        return new HashCodeBuilder(17, 37)
                .append(ixnevioType)
                .append(content)
                .append(suggestedContent)
                .append(originalValueType)
                .append(valueType)
                .append(genericValueType)
                .append(uuid)
                .append(collectionUuid)
                .append(fixed)
                .append(nameForMock)
                .append(equalsMethodPresent)
                .append(explicitCastNeeded)
                .toHashCode();
    }

    public Boolean hasSameUuid(Value v) {
        // False when this uuid is null or v is null, so two values with null uuids never match;
        // the returned Boolean is never null.
        return (this.getUuid() != null && v != null && this.getUuid().equals(v.getUuid()));
    }

    public static ValueBuilder builder() {
        return new ValueBuilder();
    }

    /**
     * Assigns every field as given and runs no checks. Note that explicitCastForOverloadedMethods
     * comes before explicitCastNeeded here, the reverse of the annotated constructor.
     */
    public Value(IxnevioType ixnevioType, Content content, Content suggestedContent, String valueType, String originalValueType, String genericValueType, String uuid, boolean fixed, String collectionUuid, String nameForMock, boolean equalsMethodPresent, String explicitCastForOverloadedMethods, boolean explicitCastNeeded, Object objectReturnedUsingReflection, boolean needReflectionSecondCheck) {
        this.ixnevioType = ixnevioType;
        this.content = content;
        this.suggestedContent = suggestedContent;
        this.valueType = valueType;
        this.originalValueType = originalValueType;
        this.genericValueType = genericValueType;
        this.uuid = uuid;
        this.fixed = fixed;
        this.collectionUuid = collectionUuid;
        this.nameForMock = nameForMock;
        this.equalsMethodPresent = equalsMethodPresent;
        this.explicitCastForOverloadedMethods = explicitCastForOverloadedMethods;
        this.explicitCastNeeded = explicitCastNeeded;
        this.objectReturnedUsingReflection = objectReturnedUsingReflection;
        this.needReflectionSecondCheck = needReflectionSecondCheck;
    }

    public IxnevioType getIxnevioType() {
        return this.ixnevioType;
    }

    public Content getContent() {
        return this.content;
    }

    public Content getSuggestedContent() {
        return this.suggestedContent;
    }

    public String getValueType() {
        return this.valueType;
    }

    public String getOriginalValueType() {
        return this.originalValueType;
    }

    public String getGenericValueType() {
        return this.genericValueType;
    }

    public String getUuid() {
        return this.uuid;
    }

    public String getCollectionUuid() {
        return this.collectionUuid;
    }

    public String getNameForMock() {
        return this.nameForMock;
    }

    public boolean isEqualsMethodPresent() {
        return this.equalsMethodPresent;
    }

    public List<ValueListener> getValueListeners() {
        // Returns the live list, so changes made through it affect which listeners valueUpdated
        // notifies.
        return this.valueListeners;
    }

    public boolean isExplicitCastNeeded() {
        return this.explicitCastNeeded;
    }

    public Object getObjectReturnedUsingReflection() {
        return this.objectReturnedUsingReflection;
    }

    public boolean isNeedReflectionSecondCheck() {
        return this.needReflectionSecondCheck;
    }

    public String getExplicitCastForOverloadedMethods() {
        return this.explicitCastForOverloadedMethods;
    }

    @JsonIgnore
    public void setObjectReturnedUsingReflection(Object objectReturnedUsingReflection) {
        this.objectReturnedUsingReflection = objectReturnedUsingReflection;
    }

    @JsonIgnore
    public void setNeedReflectionSecondCheck(boolean needReflectionSecondCheck) {
        this.needReflectionSecondCheck = needReflectionSecondCheck;
    }

    /**
     * Unset fields stay null or false. Unlike the JSON creator, it can also set the reflection
     * object and the second-check flag.
     */
    public static class ValueBuilder {
        private IxnevioType ixnevioType;
        private Content content;
        private Content suggestedContent;
        private String valueType;
        private String originalValueType;
        private String genericValueType;
        private String uuid;
        private boolean fixed;
        private String collectionUuid;
        private String nameForMock;
        private boolean equalsMethodPresent;
        private String explicitCastForOverloadedMethods;
        private boolean explicitCastNeeded;
        private Object objectReturnedUsingReflection;
        private boolean needReflectionSecondCheck;

        ValueBuilder() {
        }

        public ValueBuilder ixnevioType(IxnevioType ixnevioType) {
            this.ixnevioType = ixnevioType;
            return this;
        }

        public ValueBuilder content(Content content) {
            this.content = content;
            return this;
        }

        public ValueBuilder suggestedContent(Content suggestedContent) {
            this.suggestedContent = suggestedContent;
            return this;
        }

        public ValueBuilder valueType(String valueType) {
            this.valueType = valueType;
            return this;
        }

        public ValueBuilder originalValueType(String originalValueType) {
            this.originalValueType = originalValueType;
            return this;
        }

        public ValueBuilder genericValueType(String genericValueType) {
            this.genericValueType = genericValueType;
            return this;
        }

        public ValueBuilder uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public ValueBuilder fixed(boolean fixed) {
            this.fixed = fixed;
            return this;
        }

        public ValueBuilder collectionUuid(String collectionUuid) {
            this.collectionUuid = collectionUuid;
            return this;
        }

        public ValueBuilder nameForMock(String nameForMock) {
            this.nameForMock = nameForMock;
            return this;
        }

        public ValueBuilder equalsMethodPresent(boolean equalsMethodPresent) {
            this.equalsMethodPresent = equalsMethodPresent;
            return this;
        }

        public ValueBuilder explicitCastForOverloadedMethods(String explicitCastForOverloadedMethods) {
            this.explicitCastForOverloadedMethods = explicitCastForOverloadedMethods;
            return this;
        }

        public ValueBuilder explicitCastNeeded(boolean explicitCastNeeded) {
            this.explicitCastNeeded = explicitCastNeeded;
            return this;
        }

        @JsonIgnore
        public ValueBuilder objectReturnedUsingReflection(Object objectReturnedUsingReflection) {
            this.objectReturnedUsingReflection = objectReturnedUsingReflection;
            return this;
        }

        @JsonIgnore
        public ValueBuilder needReflectionSecondCheck(boolean needReflectionSecondCheck) {
            this.needReflectionSecondCheck = needReflectionSecondCheck;
            return this;
        }

        public Value build() {
            // Passes fields to the 15-argument constructor in its own order, with
            // explicitCastForOverloadedMethods before explicitCastNeeded.
            return new Value(this.ixnevioType, this.content, this.suggestedContent, this.valueType, this.originalValueType, this.genericValueType, this.uuid, this.fixed, this.collectionUuid, this.nameForMock, this.equalsMethodPresent, this.explicitCastForOverloadedMethods, this.explicitCastNeeded, this.objectReturnedUsingReflection, this.needReflectionSecondCheck);
        }

        @Override
        public String toString() {
            return "Value.ValueBuilder(ixnevioType=" + this.ixnevioType + ", content=" + this.content + ", suggestedContent=" + this.suggestedContent + ", valueType=" + this.valueType + ", originalValueType=" + this.originalValueType + ", genericValueType=" + this.genericValueType + ", uuid=" + this.uuid + ", fixed=" + this.fixed + ", collectionUuid=" + this.collectionUuid + ", nameForMock=" + this.nameForMock + ", equalsMethodPresent=" + this.equalsMethodPresent + ", explicitCastForOverloadedMethods=" + this.explicitCastForOverloadedMethods + ", explicitCastNeeded=" + this.explicitCastNeeded + ", objectReturnedUsingReflection=" + this.objectReturnedUsingReflection + ", needReflectionSecondCheck=" + this.needReflectionSecondCheck + ")";
        }
    }
}
