/*
 * Models one input or result value as a IxnevioType, a type name and optional content or suggested
 * content, and keeps nested values in step with it. setContent and setSuggestedContent compare
 * uuids to refuse any content that already holds this value, and setContent hands this value's
 * content-interested listeners down to the values nested in the new content. valueUpdated passes a
 * shared visited set to each listener so a change can travel through linked values. The copy
 * methods either duplicate or share contents, and two of them link the original and the copy with
 * CopySuggestedContentValueListener in both directions. isFilled, isFilledForReflection and
 * isDiffCompatibleWith judge a value by its kind and its content.
 */
package ai.ixnevio.core.extractor.input.value;

import ai.ixnevio.common.exception.IxnevioException;
import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.InputStreamContent;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.extractor.input.value.content.StringBuilderContent;
import ai.ixnevio.core.extractor.input.value.content.equals.CompatibilityChecker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

/**
 * Describes one input or result value: a IxnevioType plus optional content and suggested content,
 * with its type names and uuid. Equality and hash cover ixnevioType, content, suggestedContent,
 * valueType, genericValueType, uuid, fixed and nameForMock. Several of these have setters, so
 * change none of them while the value is in a hash set such as visitedValues.
 */
@Slf4j
@Getter
@Builder
@EqualsAndHashCode(of = {"ixnevioType", "content", "suggestedContent", "valueType", "genericValueType", "uuid", "fixed", "nameForMock"})
@ToString(of = {"ixnevioType", "content", "valueType", "genericValueType", "uuid"})
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
public class Value {

    // The JSON creator and setIxnevioType reject null, and isFilled and
    // isHasSomePrivateInnerClassInside call equals on this field.
    IxnevioType ixnevioType;

    // getAllValues reads this content and falls back to suggestedContent only while this is null.
    Content content;

    Content suggestedContent;

    // setValueType may re-derive ixnevioType from this name; updateTypeName and the copy methods
    // assign it directly without that step.
    String valueType;

    // typeToString uses this name in place of valueType for EXCEPTION values.
    @JsonIgnore
    @Setter
    String originalValueType;

    @Setter
    String genericValueType;

    // isValueAlreadyInContent matches on this uuid, so while it is null any content is accepted.
    @Setter
    String uuid;

    // Boxed, so it can be null; isFixed treats null as false.
    @Setter
    Boolean fixed;

    @JsonIgnore
    @Setter
    String collectionUuid;

    @Setter
    String nameForMock;

    // Null is read as false by isExplicitCastNeeded.
    @JsonIgnore
    @Setter
    Boolean explicitCastNeeded;

    // Left out of equals, hashCode and toString; copy and copyKeepingSameSuggestedAndContent start
    // the new value with an empty list.
    @JsonIgnore
    final List<ValueListener> valueListeners = new ArrayList<>();

    // While non-null, this makes isFilledForReflection true unless needReflectionSecondCheck is
    // set.
    @JsonIgnore
    Object objectReturnedUsingReflection;

    // When true, isFilledForReflection returns false whatever the content holds.
    @JsonIgnore
    @Setter
    boolean needReflectionSecondCheck;

    @JsonIgnore
    @Setter
    String originalUuid;

    // Assigns contents directly, so neither the uuid loop check nor listener hand-down from
    // setContent runs here; fixed stays null.
    @JsonCreator
    private Value(@JsonProperty("ixnevioType") IxnevioType ixnevioType
            , @JsonProperty("content") Content content
            , @JsonProperty("suggestedContent") Content suggestedContent
            , @JsonProperty("valueType") String valueType
            , @JsonProperty("genericValueType") String genericValueType
            , @JsonProperty("uuid") String uuid
            , @JsonProperty("nameForMock") String nameForMock) {
        if (ixnevioType == null) {
            throw new IllegalArgumentException("ixnevioType cannot be null");
        }
        this.ixnevioType = ixnevioType;
        this.content = content;
        this.suggestedContent = suggestedContent;
        this.valueType = valueType;
        this.genericValueType = genericValueType;
        this.uuid = uuid;
        this.nameForMock = nameForMock;
    }

    // Delegates with null suggested content and mock name, then sets fixed, which the JSON creator
    // leaves null.
    public Value(IxnevioType ixnevioType, Content content, String valueType, String genericValueType, String uuid, Boolean fixed) {
        this(ixnevioType, content, null, valueType, genericValueType, uuid, null);
        this.fixed = fixed;
    }

    // The shorter constructors pass a null uuid and fixed false, so the content loop check is off
    // until setUuid is called.
    public Value(IxnevioType type, Content content, String valueType, String genericValueType) {
        this(type, content, valueType, genericValueType, null, false);
    }

    public Value(IxnevioType type, Content content, String valueType) {
        this(type, content, valueType, null, null, false);
    }

    public Value(IxnevioType type, String valueType) {
        this(type, null, valueType, null, null, false);
    }

    public Value(IxnevioType type) {
        this(type, null, null, null, null, false);
    }

    // Passing the instance already held returns at once. Unlike setContent, this setter hands no
    // listeners to the nested values.
    public void setSuggestedContent(Content suggestedContent) {
        if (suggestedContent == this.suggestedContent) {
            return;
        }
        // MOCK values are exempt from the check, so a mock may hold itself as suggested content.
        if (suggestedContent != null && getIxnevioType() != IxnevioType.MOCK
                && isValueAlreadyInContent(suggestedContent)) {
            logValueUuid(uuid);
            throw new IxnevioException("Error, this value already exist in content. This exception is to prevent infinite loop");
        }

        this.suggestedContent = suggestedContent;
    }

    // Expands every value in the content once more through that value's own getAllValues, and
    // matches this uuid at either level.
    public boolean isValueAlreadyInContent(Content contentToCheck) {
        if (uuid == null || contentToCheck == null) {
            return false;
        }
        List<Value> values = contentToCheck.getAllValues();
        if (values.isEmpty()) {
            return false;
        }
        // Example: this uuid "a", the content lists a value "b" whose content holds "a"; expanding
        // "b" yields ["b", "a"], so the match is found.
        return values.stream().anyMatch(v -> v.getAllValues().stream().anyMatch(v1 -> {
            return v1.getUuid() != null && uuid.equals(v1.getUuid());
        }));
    }

    @JsonIgnore
    public Object getSuggestedContentValue() {
        return getContentValuePrivate(suggestedContent);
    }

    @JsonIgnore
    public Object getContentValue() {
        return getContentValuePrivate(content);
    }

    @JsonIgnore
    public Content getSuggestedContent() {
        return suggestedContent;
    }

    @JsonIgnore
    public String getContentValueToString() {
        Object contentValuePrivate = getContentValuePrivate(content);
        return contentValuePrivate == null ? null : contentValuePrivate.toString();
    }

    // NewInstanceContent yields the content object itself, RegularContent its single value, and
    // the collection, stream, array and builder kinds their stored values; any other kind yields
    // null.
    @JsonIgnore
    public Object getContentValuePrivate(Content contentToVerify) {
        if (contentToVerify == null) {
            return null;
        } else if (contentToVerify instanceof NewInstanceContent) {
            return contentToVerify;
        } else if (contentToVerify instanceof RegularContent) {
            RegularContent regularContent = (RegularContent) contentToVerify;
            return regularContent.getValue();
        } else if (contentToVerify instanceof CollectionContent) {
            CollectionContent collectionContent = (CollectionContent) contentToVerify;
            return collectionContent.getValues();
        } else if (contentToVerify instanceof InputStreamContent) {
            InputStreamContent inputStreamContent = (InputStreamContent) contentToVerify;
            return inputStreamContent.getValues();
        } else if (contentToVerify instanceof ArrayContent) {
            ArrayContent arrayContent = (ArrayContent) contentToVerify;
            return arrayContent.getValues();
        } else if (contentToVerify instanceof StringBuilderContent) {
            StringBuilderContent stringBuilderContent = (StringBuilderContent) contentToVerify;
            return stringBuilderContent.getAllValues();
        } else {
            return null;
        }
    }

    // Same identity short-circuit and MOCK exemption as setSuggestedContent; when the check
    // throws, the old content is kept.
    public void setContent(Content content) {
        if (content == this.content) {
            return;
        }
        if (content != null && getIxnevioType() != IxnevioType.MOCK
                && isValueAlreadyInContent(content)) {
            logValueUuid(uuid);
            throw new IxnevioException("Error, this value already exist in content. This exception is to prevent infinite loop");
        }
        // Assigned before the hand-down, which only reaches listeners registered now; listeners
        // added later are not passed to these nested values.
        this.content = content;
        if (content instanceof NewInstanceContent) {
            NewInstanceContent newInstanceContent = (NewInstanceContent) content;
            // Each constructor parameter's value receives the listeners that ask for content
            // values.
            newInstanceContent.getParameters().stream()
                    .map(ParameterExercised::getValue)
                    .forEach(this::addListenerForContentValue);
        }
        if (content instanceof CollectionContent) {
            CollectionContent collectionContent = (CollectionContent) content;
            collectionContent.getParameters().stream()
                    .map(ParameterExercised::getValue)
                    .forEach(this::addListenerForContentValue);

            // Collection entries that are null are skipped; the others receive the same listeners
            // as the parameters.
            collectionContent.getValues().stream()
                    .filter(Objects::nonNull)
                    .forEach(this::addListenerForContentValue);
        }
        if (content instanceof ArrayContent) {
            ArrayContent arrayContent = (ArrayContent) content;
            // ArrayContent keeps its values in a map, so only the map values are walked.
            arrayContent.getValues().values().forEach(this::addListenerForContentValue);
        }
    }

    // Only listeners whose wantToListenContentValues returns true are added to the nested value.
    private void addListenerForContentValue(Value value) {
        this.valueListeners.forEach(l -> {
            if (l.wantToListenContentValues()) {
                value.addValueListener(l);
            }
        });
    }

    public void setIxnevioType(IxnevioType ixnevioType) {
        if (ixnevioType == null) {
            throw new IllegalArgumentException("ixnevioType cannot be null");
        }
        this.ixnevioType = ixnevioType;
    }

    // Re-derives ixnevioType from the new type name, except for kinds whose classification does
    // not come from the type name.
    public void setValueType(String valueType) {
        this.valueType = valueType;
        if (!List.of(IxnevioType.MOCK, IxnevioType.EXCEPTION, IxnevioType.OBJECT, IxnevioType.NULL, IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA).contains(ixnevioType)) {
            ixnevioType = IxnevioType.getIxnevioType(valueType);
        }
    }

    // No duplicate check: a listener added twice is notified twice.
    public void addValueListener(ValueListener listener) {
        this.valueListeners.add(listener);
    }

    @JsonIgnore
    public boolean isFixed() {
        return Boolean.TRUE.equals(fixed);
    }

    @JsonIgnore
    public boolean isExplicitCastNeeded() {
        return Boolean.TRUE.equals(explicitCastNeeded);
    }

    @JsonIgnore
    public void valueUpdated() {
        valueUpdated(false);
    }

    @JsonIgnore
    public void valueUpdated(Boolean force) {
        // A mutable HashSet seeded with this value; Set.of alone would be immutable, and listeners
        // receive this set as the visited set.
        valueUpdated(force, new HashSet<>(Set.of(this)));
    }

    @JsonIgnore
    public void valueUpdated(boolean force, Set<Value> visitedValues) {
        // Iterates over a snapshot, so listeners may add listeners to this value during the notice
        // without a ConcurrentModificationException.
        for (ValueListener valueListener : new ArrayList<>(this.valueListeners)) {
            valueListener.valueChanged(this, force, visitedValues);
        }
    }

    // Always returns this value first, followed by the nested values from content, or from
    // suggestedContent when content is null.
    @JsonIgnore
    public List<Value> getAllValues() {
        if (content == null && suggestedContent != null) {
            return getAllValuesPrivate(suggestedContent);
        }
        return getAllValuesPrivate(content);
    }

    // Walks both contents, so a value present in each appears twice in the result.
    @JsonIgnore
    public List<Value> getAllValuesFromContentAndSuggestedContent() {
        final List<Value> allValues = new ArrayList<>();
        allValues.add(this);
        if (content != null) {
            allValues.addAll(content.getAllValuesFromContentAndSuggestedContent());
        }
        if (suggestedContent != null) {
            allValues.addAll(suggestedContent.getAllValuesFromContentAndSuggestedContent());
        }
        return allValues;
    }

    @JsonIgnore
    private List<Value> getAllValuesPrivate(Content contentToCheck) {
        final List<Value> allValues = new ArrayList<>();
        allValues.add(this);
        if (contentToCheck != null) {
            allValues.addAll(contentToCheck.getAllValues());
        }
        return allValues;
    }

    @JsonIgnore
    public boolean isFilled() {
        // Example: a CLASS value with null content is not filled, while an EXCEPTION value with
        // neither content nor suggested content is; MOCK, REAL, NULL and the other kinds listed
        // without a content condition count as filled whatever their content.
        return getIxnevioType().equals(IxnevioType.MOCK)
                || (getIxnevioType().equals(IxnevioType.CLASS) && content != null && content.isFilled())
                || getIxnevioType().equals(IxnevioType.REAL)
                || getIxnevioType().equals(IxnevioType.NULL)
                || getIxnevioType().equals(IxnevioType.NOT_NULL)
                || getIxnevioType().equals(IxnevioType.THIS)
                || getIxnevioType().equals(IxnevioType.ANY)
                || getIxnevioType().equals(IxnevioType.VOID)
                || getIxnevioType().equals(IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA)
                || (getIxnevioType().equals(IxnevioType.EXCEPTION)
                && (content == null && suggestedContent == null || content != null && content.isFilled())) || getIxnevioType().equals(IxnevioType.RESULT_ERROR_MVC_TEST)
                || (getIxnevioType().equals(IxnevioType.OBJECT) && content != null && content.isFilled())
                || (getIxnevioType().equals(IxnevioType.COLLECTION) && content != null && content.isFilled())
                || (getIxnevioType().equals(IxnevioType.ITERATOR) && content != null && content.isFilled())
                || (getIxnevioType().equals(IxnevioType.INPUT_STREAM) && content != null && content.isFilled())
                || (getIxnevioType().equals(IxnevioType.OPTIONAL) && content != null && content.isFilled())
                || (getIxnevioType().equals(IxnevioType.ARRAY) && content != null && content.isFilled())
                || (getIxnevioType().equals(IxnevioType.BASIC) && content != null && content.isFilled())
                || (getIxnevioType().equals(IxnevioType.PAIR) && content != null && content.isFilled())
                || (getIxnevioType().equals(IxnevioType.STRING_BUILDER) && content != null && content.isFilled())
                || (getIxnevioType().equals(IxnevioType.ENUM) && content != null && content.isFilled());
    }

    @JsonIgnore
    public boolean isFilledForReflection() {
        // A NULL value with no type name is never filled for reflection, nor is a private inner
        // class or lambda.
        if (IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA == getIxnevioType()
                || (IxnevioType.NULL == getIxnevioType() && valueType == null)) {
            return false;
        }
        boolean filled = isFilled();
        // For COLLECTION, ARRAY and OBJECT, a filled suggestedContent can stand in for missing
        // content.
        if (!filled && List.of(IxnevioType.COLLECTION, IxnevioType.ARRAY, IxnevioType.OBJECT).contains(getIxnevioType())) {
            filled = suggestedContent != null && (suggestedContent.isFilled() || suggestedContent.isFilledForReflection());
            // An OBJECT whose type is outside the "java." packages and has no reflected object
            // stays unfilled even with a filled suggestion.
            if (getIxnevioType() == IxnevioType.OBJECT && objectReturnedUsingReflection == null
                    && (getValueType() == null || !getValueType().startsWith("java."))) {
                filled = false;
            }
        }
        if (needReflectionSecondCheck) {
            return false;
        }
        // Example: an OBJECT of type "com.x.Foo" with no filled content but a reflected object
        // returns true, unless needReflectionSecondCheck is set.
        return filled || objectReturnedUsingReflection != null;
    }

    @JsonIgnore
    public boolean isHasSomePrivateInnerClassInside() {
        // suggestedContent is inspected only when content is null, matching getAllValues.
        return getIxnevioType().equals(IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA)
                || (content != null && content.hasSomePrivateInnerClassInside())
                || (content == null && suggestedContent != null && suggestedContent.hasSomePrivateInnerClassInside());
    }

    public void changeObjectReturnedUsingReflection(Object objectReturnedUsingReflection) {
        this.objectReturnedUsingReflection = objectReturnedUsingReflection;
    }

    // Builds through the JSON creator, so no loop check or listener hand-down runs; both contents
    // are duplicated with Content.copy and listeners are not carried over.
    public Value copy() {
        Value value = new Value(ixnevioType, content == null ? null : content.copy(), suggestedContent == null ? null : suggestedContent.copy(), valueType, genericValueType, uuid, nameForMock);
        value.setFixed(fixed);
        value.changeObjectReturnedUsingReflection(objectReturnedUsingReflection);
        value.setNeedReflectionSecondCheck(needReflectionSecondCheck);
        value.setOriginalUuid(originalUuid);
        value.setOriginalValueType(originalValueType);
        value.setCollectionUuid(collectionUuid);
        value.setExplicitCastNeeded(explicitCastNeeded);
        return value;
    }

    // Unlike copy(), the new value shares the same content and suggestedContent objects with this
    // one.
    private Value copyKeepingSameSuggestedAndContent() {
        Value value = new Value(ixnevioType, content, suggestedContent, valueType, genericValueType, uuid, nameForMock);
        value.setFixed(fixed);
        value.changeObjectReturnedUsingReflection(objectReturnedUsingReflection);
        value.setNeedReflectionSecondCheck(needReflectionSecondCheck);
        value.setOriginalUuid(originalUuid);
        value.setOriginalValueType(originalValueType);
        value.setCollectionUuid(collectionUuid);
        value.setExplicitCastNeeded(explicitCastNeeded);
        return value;
    }

    // Each side gets a CopySuggestedContentValueListener pointing at the other, so valueUpdated on
    // either one reaches its twin.
    public Value copyWithCopySuggestedListener() {
        Value copy = copyKeepingSameSuggestedAndContent();
        this.addValueListener(new CopySuggestedContentValueListener(copy));
        copy.addValueListener(new CopySuggestedContentValueListener(this));
        return copy;
    }

    // Copies the origin's state into this value first, then adds the same two-way link as the
    // method above.
    public void copyWithCopySuggestedListener(Value valueOrigin) {
        copy(valueOrigin, false);
        this.addValueListener(new CopySuggestedContentValueListener(valueOrigin));
        valueOrigin.addValueListener(new CopySuggestedContentValueListener(this));
    }

    public Value copy(Value valueOrigin) {
        return copy(valueOrigin, false);
    }

    public Value copy(Value valueOrigin, boolean keepSuggested) {
        // Overwrites the kind first, so the UNKNOWN re-derivation below looks at the origin's
        // kind.
        this.ixnevioType = valueOrigin.ixnevioType;
        // Keeps this valueType when it is the same as, or inherits from, the origin's type, so the
        // more specific type wins. Only in that case is an UNKNOWN ixnevioType re-derived from the
        // retained type.
        if (!ClassUtil.isSecondClassInheritsFromFirstOrSame(valueOrigin.valueType, this.valueType)) {
            this.valueType = valueOrigin.valueType;
        } else if (this.ixnevioType == IxnevioType.UNKNOWN) {
            IxnevioType ixnevioTypeOfValueType = IxnevioType.getIxnevioType(this.valueType);
            if (ixnevioTypeOfValueType != IxnevioType.UNKNOWN) {
                this.ixnevioType = ixnevioTypeOfValueType;
            }
        }
        this.originalValueType = valueOrigin.originalValueType;
        // Same keep-the-more-specific rule as valueType, applied to the generic type.
        if (!ClassUtil.isSecondClassInheritsFromFirstOrSame(valueOrigin.genericValueType, this.genericValueType)) {
            this.genericValueType = valueOrigin.genericValueType;
        }

        // Set before setContent, so the loop check there compares against the origin's uuid.
        this.uuid = valueOrigin.uuid;

        // With keepSuggested true, the origin's content is taken only when this value has a
        // suggestion or no content; example: content set and suggestion null keeps this content.
        if (!keepSuggested || suggestedContent != null || content == null) {
            this.setContent(valueOrigin.content);
        }

        if (!keepSuggested) { //TODO should we check if the new suggested content is already in content
            this.suggestedContent = valueOrigin.suggestedContent;
        }

        // The remaining fields are overwritten from the origin, nulls included.
        this.explicitCastNeeded = valueOrigin.explicitCastNeeded;
        this.nameForMock = valueOrigin.nameForMock;
        this.objectReturnedUsingReflection = valueOrigin.objectReturnedUsingReflection;
        this.needReflectionSecondCheck = valueOrigin.needReflectionSecondCheck;
        this.originalUuid = valueOrigin.originalUuid;
        this.collectionUuid = valueOrigin.collectionUuid;
        return this;
    }

    public String toTextFormat() {
        return toTextFormat(new DefaultClassNameExtractor());
    }

    public String toTextFormat(ClassNameExtractor classNameExtractor) {
        // Hands the raw content value from getContentValue and the content itself to
        // ValueToTextFormat.
        return ValueToTextFormat.toTextFormat(ixnevioType, getContentValue(), genericValueType, valueType, content, classNameExtractor);
    }

    // fullName selects typeWithGenericsToString; false selects typeToString.
    public String typeToString(boolean fullName) {
        if (fullName) {
            if (ixnevioType == IxnevioType.EXCEPTION) {
                return ClassUtil.typeWithGenericsToString(this.originalValueType, this.genericValueType);
            }
            return ClassUtil.typeWithGenericsToString(this.valueType, this.genericValueType);
        } else {
            if (ixnevioType == IxnevioType.EXCEPTION) {
                return ClassUtil.typeToString(this.originalValueType, this.genericValueType);
            }
            return ClassUtil.typeToString(this.valueType, this.genericValueType);
        }
    }

    // Only an exact match of valueType is renamed, with no re-derivation of ixnevioType, while
    // both contents are always asked to update; genericValueType and originalValueType are left as
    // they are.
    public void updateTypeName(String oldType, String newType) {
        if (Objects.equals(this.valueType, oldType)) {
            this.valueType = newType;
        }
        if (this.content != null) {
            this.content.updateType(oldType, newType);
        }
        if (this.suggestedContent != null) {
            this.suggestedContent.updateType(oldType, newType);
        }
    }

    // Two VOID values always match; PAIR values only need the same kind and compatible contents,
    // while every other kind also needs equal type and generic type names.
    public boolean isDiffCompatibleWith(Value value, boolean strict) {
        if (this == value) {
            return true;
        }
        if (this.ixnevioType == value.ixnevioType && this.ixnevioType == IxnevioType.VOID) {
            return true;
        }
        return this.ixnevioType == value.ixnevioType
                && CompatibilityChecker.contentsAreDiffCompatible(this.content, value.content, strict)
                && (this.ixnevioType == IxnevioType.PAIR || (Objects.equals(this.valueType, value.valueType)
                && Objects.equals(this.genericValueType, value.genericValueType)));
    }

    // Logs the uuid at info level just before the loop check throws.
    private void logValueUuid(String uuid) {
        log.info("this value uuid: {}", uuid);
    }

}
