/*
 * Fills Value objects with default content: fill dispatches on each value's IxnevioType and
 * recurses into nested values such as array items, collection elements, pair keys and values, and
 * constructor or method parameters. Basic values are read from and written to the shared
 * mapUuidObject map by uuid, so a uuid seen again gets its earlier value back. Each fill first
 * replaces content with a copy of any suggested content, then either creates empty containers or
 * walks the existing ones, and calls valueUpdated after each handled type. A separate path,
 * fillSimpleDefaultValuesForReflection, builds real Java objects (defaults, empty collections,
 * stub-only Mockito mocks) for a class array.
 */
package ai.ixnevio.core.extractor.input.value;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.InputStreamContent;
import ai.ixnevio.core.extractor.input.value.content.InputStreamContentValue;
import ai.ixnevio.core.extractor.input.value.content.IteratorContent;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromNewInstance;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.ObjectContent;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.extractor.input.value.content.StringBuilderContent;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContent;
import ai.ixnevio.core.smt.z3.expression.FunctionsToSkipUtil;
import ai.ixnevio.core.smt.z3.expression.ReflectionValueFiller;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.mockito.Mockito;

import static ai.ixnevio.core.extractor.input.value.IxnevioType.*;

@Slf4j
public class SuggestedValueFiller {

    /**
     * Name hint for strings made on the reflection path: createDefaultValueForString("reflection")
     * sees the last character 'n' is not a digit and returns "reflection1".
     */
    public static final String REFLECTION_CALL_NAME = "reflection";
    /**
     * Supplied by the caller and mutated in place: fillBasicValue reads from it and records every
     * basic value it creates, keyed by the value's uuid.
     */
    private final Map<String, Object> mapUuidObject;
    /**
     * When true, a value that is already filled is left completely untouched by fill, including
     * its suggested content.
     */
    private final boolean inputParameterFilledByUser;
    private final ClassLoader classLoader;

    public SuggestedValueFiller(ClassLoader classLoader, Map<String, Object> mapUuidObject,
            boolean inputParameterFilledByUser) {
        this.classLoader = classLoader;
        this.mapUuidObject = mapUuidObject;
        this.inputParameterFilledByUser = inputParameterFilledByUser;
    }

    /**
     * A null value is ignored; fallback is passed unchanged into every nested fill call.
     */
    public void fill(boolean fallback, Value value, String parameterName) {
        // Only the ENUM branch uses this helper.
        ClassUtil classUtil = new ClassUtil(classLoader);
        if (value == null) return;
        if (value.isFilled() && inputParameterFilledByUser) return;
        // A suggestion takes precedence: its copy replaces whatever content is present, before the
        // filled check below, so the suggestion is then treated as filled content.
        if (value.getSuggestedContent() != null) {
            value.setContent(value.getSuggestedContent().copy());
            value.valueUpdated();
        }
        // Filled BASIC, ENUM and CLASS values keep their content; treatFilledBasicValue records a
        // basic value in the map so later values with the same uuid reuse it.
        if (value.isFilled() && List.of(BASIC, ENUM, CLASS).contains(value.getIxnevioType())) {
            treatFilledBasicValue(value, mapUuidObject);
            return; // do not change a filled basic value
        }
        // Types with no case here, such as NULL and REAL, are left as they are and fire no update.
        switch (value.getIxnevioType()) {
            case BASIC:
                fillBasicValue(value, parameterName, mapUuidObject);
                value.valueUpdated();
                break;
            case OBJECT:
            case EXCEPTION:
                fillObjectValue(fallback, value);
                value.valueUpdated();
                break;
            case UNKNOWN:
            case MOCK:
                // MOCK shares the UNKNOWN path, so a mock without object content is re-checked and
                // may become NULL or a string basic.
                fillUnknownValue(fallback, value);
                value.valueUpdated();
                break;
            case ARRAY:
                fillArrayValue(fallback, value, parameterName);
                value.valueUpdated();
                break;
            case COLLECTION:
                fillCollectionValue(fallback, value, parameterName);
                value.valueUpdated();
                break;
            case ITERATOR:
                fillIteratorValue(fallback, value, parameterName);
                value.valueUpdated();
                break;
            case INPUT_STREAM:
                fillInputStreamValue(fallback, value, parameterName);
                value.valueUpdated();
                break;
            case INPUT_STREAM_VALUE:
                fillInputStreamContentValue(fallback, value, parameterName);
                value.valueUpdated();
                break;
            case OPTIONAL:
                fillOptionalValue(fallback, value, parameterName);
                value.valueUpdated();
                break;
            case PAIR:
                fillPairValue(fallback, value, parameterName);
                value.valueUpdated();
                break;
            case ENUM:
                // Stores the first name from getEnumConstantNames as the content.
                value.setContent(RegularContent.create(classUtil.getEnumConstantNames(value.getValueType())[0]));
                value.valueUpdated();
                break;
            case CLASS:
                fillClassValue(value);
                value.valueUpdated();
                break;
            case STRING_BUILDER:
                fillStringBuilderValue(fallback, value, parameterName);
                value.valueUpdated();
                break;
        }
    }

    /**
     * Only a basic value without a suggestion is recorded; a suggested value's content is not
     * written to the map.
     */
    private void treatFilledBasicValue(Value value, Map<String, Object> mapUuidObject) {
        if (value.getIxnevioType() == BASIC && value.getSuggestedContent() == null) {
            mapUuidObject.put(value.getUuid(), value.getContentValue());
        }
    }

    /**
     * Object content other than UnknownObjectContent promotes the value to OBJECT;
     * UnknownObjectContent is excluded, so fillObjectValue and this method do not call each other
     * back and forth.
     */
    private void fillUnknownValue(boolean fallback, Value value) {
        if (value.getContent() instanceof ObjectContent objectContent && !(value.getContent() instanceof UnknownObjectContent)) {
            value.setIxnevioType(OBJECT);
            fillObjectValue(fallback, value);
        } else {
            if (FunctionsToSkipUtil.isPlatformClass(value.getValueType())) {
                // A platform CharSequence type becomes a String basic named after its uuid;
                // returning here keeps the content fillBasicValue just set, instead of clearing it
                // below.
                if (TypeUtil.isCharSequence(value.getValueType())) {
                    value.setValueType(classLoader, String.class.getCanonicalName());
                    fillBasicValue(value, value.getUuid(), mapUuidObject);
                    return;
                }
                // Other platform types become NULL and non-platform types become MOCK; either way
                // the content is dropped.
                value.setIxnevioType(NULL);
            } else {
                value.setIxnevioType(MOCK);
            }
            value.setContent(null);
        }
    }

    /**
     * The generic type names the class held; a null, empty or "?" generic gives java.lang.Object.
     */
    private static void fillClassValue(Value value) {
        String valueContent = value.getGenericValueType();
        if (StringUtils.isEmpty(value.getGenericValueType()) || "?".equals(value.getGenericValueType())) {
            valueContent = Object.class.getCanonicalName();
        }
        value.setContent(RegularContent.create(valueContent));
    }

    @SuppressWarnings("unchecked")
    private void fillPairValue(boolean fallback, Value value, String parameterName) {
        if (value.getContent() == null) {
            String genericValueType = value.getGenericValueType();
            // A missing or unparsable generic falls back to an Object, Object pair.
            if (genericValueType == null) {
                createObjectEntry(value, fallback);
                return;
            }
            ImmutablePair<String, String> keyValue = ClassUtil.extractMapKeyValuePairFromGenericValue(genericValueType);
            if (keyValue == null) {
                createObjectEntry(value, fallback);
                return;
            }
            ImmutablePair<String, String> key = ClassUtil.extractClassAndGeneric(keyValue.getLeft());
            // Child uuids are the pair uuid plus "Key" or "Value" and double as name hints: for
            // uuid "p" a String key with no map entry gets "pKey1".
            Value keyValue2 = Value.builder().ixnevioType(IxnevioType.getIxnevioType(classLoader,key.getLeft())).valueType(key.getLeft())
                    .genericValueType(key.getRight()).uuid(value.getUuid() + "Key").build();
            ImmutablePair<String, String> valuePair = ClassUtil.extractClassAndGeneric(keyValue.getRight());
            Value valValue = Value.builder().ixnevioType(IxnevioType.getIxnevioType(classLoader, valuePair.getLeft())).valueType(valuePair.getLeft())
                    .genericValueType(valuePair.getRight()).uuid(value.getUuid() + "Value").build();
            // Children are filled before the PairContent is attached, so the pair is created
            // already populated.
            fill(fallback, keyValue2, keyValue2.getUuid());
            fill(fallback, valValue, valValue.getUuid());
            value.setContent(new PairContent(keyValue2, valValue));
        } else {
            // Existing pairs are walked with the parameter name, not the uuid, as the name hint
            // for key and value.
            PairContent pair = (PairContent) value.getContent();
            fill(fallback, pair.getKey(), parameterName + "Key");
            fill(fallback, pair.getValue(), parameterName + "Value");
        }
    }

    /**
     * Rewrites the generic to "java.lang.Object, java.lang.Object" so it agrees with the UNKNOWN
     * key and value created here, which fill then sends through fillUnknownValue.
     */
    private void createObjectEntry(Value value, boolean fallback) {
        value.setGenericValueType(Object.class.getCanonicalName() + ", " + Object.class.getCanonicalName());
        Value keyValue = Value.builder().ixnevioType(IxnevioType.UNKNOWN).valueType(Object.class.getCanonicalName()).uuid(value.getUuid() + "Key").build();
        Value valValue = Value.builder().ixnevioType(IxnevioType.UNKNOWN).valueType(Object.class.getCanonicalName()).uuid(value.getUuid() + "Value").build();
        fill(fallback, keyValue, keyValue.getUuid());
        fill(fallback, valValue, valValue.getUuid());
        value.setContent(new PairContent(keyValue, valValue));
    }

    /**
     * An empty array gets empty ArrayContent as both content and suggestion; on the next fill the
     * suggestion's copy replaces the content.
     */
    private void fillArrayValue(boolean fallback, Value value, String parameterName) {
        if (value.getContent() == null) {
            value.setContent(new ArrayContent(Map.of()));
            value.setSuggestedContent(new ArrayContent(Map.of()));
        } else if (value.getContent() instanceof ArrayContent arrayContent) {
            // Items of both the content and the suggestion are filled, all under the same name
            // hint parameterName + "Item".
            arrayContent.getValues().forEach((integer, v) -> fill(fallback, v, parameterName + "Item"));
            if (value.getSuggestedContent() instanceof ArrayContent suggestedArrayContent) {
                suggestedArrayContent.getValues().forEach((integer, v) -> fill(fallback, v, parameterName + "Item"));
            }
        }
    }

    /**
     * Same pattern as arrays: an empty collection gets empty content and an empty suggestion,
     * otherwise both are walked.
     */
    private void fillCollectionValue(boolean fallback, Value value, String parameterName) {
        if (value.getContent() == null) {
            value.setContent(new CollectionContent(new ArrayList<>()));
            value.setSuggestedContent(new CollectionContent(new ArrayList<>()));
        } else if (value.getContent() instanceof CollectionContent collectionContent) {
            fillCollectionContent(fallback, parameterName, collectionContent);
            if (value.getSuggestedContent() instanceof CollectionContent suggestedCollectionContent) {
                fillCollectionContent(fallback, parameterName, suggestedCollectionContent);
            }
        }
    }

    /**
     * Creation parameters are filled under their own names first, then elements under 1-based
     * names: for "list" the elements are "listItem1", "listItem2", and these keep their trailing
     * digit as string defaults.
     */
    private void fillCollectionContent(boolean fallback, String parameterName, CollectionContent collectionContent) {
        collectionContent.getParameters().forEach(parameterExercised ->
                fill(fallback, parameterExercised.getValue(), parameterExercised.getName()));
        IntStream.range(0, collectionContent.getValues().size()).forEach(x ->
                fill(fallback, collectionContent.getValues().get(x), parameterName + "Item" + (x + 1)));
    }

    /**
     * An empty builder gets no parts; existing parts all share the hint parameterUuid + "Item",
     * with no index.
     */
    private void fillStringBuilderValue(boolean fallback, Value value, String parameterUuid) {
        if (value.getContent() == null) {
            value.setContent(new StringBuilderContent(List.of()));
        } else {
            StringBuilderContent iteratorContent = (StringBuilderContent) value.getContent();
            iteratorContent.getValues().forEach(v -> fill(fallback, v, parameterUuid + "Item"));
        }
    }

    /**
     * An empty iterator is backed by an empty List collection value with no uuid, and its type is
     * reset to java.util.Iterator.
     */
    private void fillIteratorValue(boolean fallback, Value value, String parameterName) {
        if (value.getContent() == null) {
            Value collection = Value.builder().ixnevioType(COLLECTION).content(new CollectionContent(List.of())).valueType("java.util.List").build();
            value.setContent(new IteratorContent(collection));
            value.setValueType(classLoader, "java.util.Iterator");
        } else {
            IteratorContent iteratorContent = (IteratorContent) value.getContent();
            // The backing value is filled under name + "Item", so for "it" a collection's elements
            // become "itItemItem1", "itItemItem2".
            fill(fallback, iteratorContent.getCollectionValue(), parameterName + "Item");
        }
    }


    /**
     * An empty stream gets content with no values; existing values are filled under uuid + "Item".
     */
    private void fillInputStreamValue(boolean fallback, Value value, String uuid) {
        if (value.getContent() == null) {
            value.setContent(new InputStreamContent(List.of()));
        } else {
            InputStreamContent inputStreamContent = (InputStreamContent) value.getContent();
            inputStreamContent.getValues().forEach(v -> fill(fallback, v, uuid + "Item"));
        }
    }

    private void fillInputStreamContentValue(boolean fallback, Value value, String parameterName) {
        if (value.getContent() == null) {
            // Placeholder content: the literal "methodName" paired with a NULL value.
            value.setContent(new InputStreamContentValue("methodName", new Value(NULL)));
        } else {
            InputStreamContentValue optionalContent = (InputStreamContentValue) value.getContent();
            fill(fallback, optionalContent.getValue(), parameterName + "InputStreamContentValue");
        }
    }

    /**
     * An empty optional holds a NULL value; an existing one has its held value filled under uuid +
     * "Optional".
     */
    private void fillOptionalValue(boolean fallback, Value value, String uuid) {
        if (value.getContent() == null) {
            value.setContent(OptionalContent.create(new Value(NULL)));
        } else {
            OptionalContent optionalContent = (OptionalContent) value.getContent();
            fill(fallback, optionalContent.getValue(), uuid + "Optional");
        }
    }

    private void fillObjectValue(boolean fallback, Value value) {
        // An EXCEPTION with no content reaches the else branch, where no instanceof test matches
        // null, so it stays empty as fillWithException left it.
        if ((value.getContent() == null && value.getIxnevioType() != IxnevioType.EXCEPTION)) {
            value.setContent(RegularContent.create(new HashMap<>()));
        } else {
            if (value.getContent() instanceof UnknownObjectContent) {
                fillUnknownValue(fallback, value);
                return;
            }
            // Properties are filled under their map keys; this check does not exclude the
            // creation-content checks below, so both can run.
            if (value.getContent() instanceof ObjectContent objectContent)
                objectContent.getPropertiesMap().forEach((k, v) -> fill(fallback, v, k));

            if (value.getContent() instanceof NewInstanceContent newInstanceContent) {
                newInstanceContent.getParameters().forEach(parameterExercised ->
                        fill(fallback, parameterExercised.getValue(), parameterExercised.getName()));
            } else if (value.getContent() instanceof StaticMethodReturnContent staticMethodReturnContent){
                staticMethodReturnContent.getParameters().forEach(parameterExercised ->
                        fill(fallback, parameterExercised.getValue(), parameterExercised.getName()));
            } else if (value.getContent() instanceof MethodReturnContentFromNewInstance methodReturnContentFromNewInstance) {
                // Constructor arguments are filled before the method arguments.
                methodReturnContentFromNewInstance.getConstructorParameters().forEach(parameterExercised ->
                        fill(fallback, parameterExercised.getValue(), parameterExercised.getName()));
                methodReturnContentFromNewInstance.getParameters().forEach(parameterExercised ->
                        fill(fallback, parameterExercised.getValue(), parameterExercised.getName()));
            } else if (value.getContent() instanceof MethodReturnContentFromValue methodReturnContentFromValue) {
                // The receiver value is filled under the fixed name "localVariable".
                fill(fallback, methodReturnContentFromValue.getLocalVariableValue(), "localVariable");
                methodReturnContentFromValue.getParameters().forEach(parameterExercised ->
                        fill(fallback, parameterExercised.getValue(), parameterExercised.getName()));
            }
        }
    }

    /**
     * Static so callers can fill a basic value without an instance. A uuid already in the map
     * reuses its stored object; otherwise a default is made and recorded, and a null uuid skips
     * the lookup but is still put into the map.
     */
    public static void fillBasicValue(Value value, String name, Map<String, Object> mapUuidObject) {
        final Object result;
        if (value.getUuid() != null && mapUuidObject.containsKey(value.getUuid())) {
            result = mapUuidObject.get(value.getUuid());
        } else {
            if (TypeUtil.isString(value.getValueType())) {
                result = createDefaultValueForString(name);
            } else {
                // A type with no default still stores and uses null after logging.
                result = TypeUtil.defaultValue(value.getValueType());
                if (result == null) {
                    log.error("Could not find default value for type {}", value.getValueType());
                }
            }
            mapUuidObject.put(value.getUuid(), result);
        }
        value.setContent(RegularContent.create(result));
    }

    /**
     * Null or empty names become "string"; a "1" is appended unless the last character is a digit:
     * "count" gives "count1", "arg0" stays "arg0", and an empty name gives "string1".
     */
    private static String createDefaultValueForString(String parameterName) {
        String result = StringUtils.isNotEmpty(parameterName) ? parameterName : "string";
        return  StringUtils.isNumeric(result.substring(result.length() - 1)) ? result : result + "1";
    }

    /**
     * Turns the exercised method's return value into an exception of the given class. The
     * suggestion must be cleared, or the next fill would copy it back over the empty content;
     * unfixing it lets later fills reach the EXCEPTION path.
     */
    public void fillWithException(InputParameter toFill, String exceptionClassName) {
        Value value = toFill.getMethodExercised().getReturnValue();
        value.setIxnevioType(IxnevioType.EXCEPTION);
        value.setValueType(classLoader, exceptionClassName);
        value.setGenericValueType(null);
        value.setSuggestedContent(null);
        value.setContent(null);
        value.setFixed(false);
        value.valueUpdated();
        // The parameter's own value, if it is an input stream or REAL, is switched to MOCK.
        if (toFill.getValue() != null && List.of(INPUT_STREAM, REAL).contains(toFill.getValue().getIxnevioType())) {
            toFill.getValue().setIxnevioType(MOCK);
        }
    }

    /**
     * Only UNKNOWN values change, and only a change fires an update.
     */
    public void fillStaticUnknownWithMock(Value value) {
        if (value.getIxnevioType() == IxnevioType.UNKNOWN) {
            value.setIxnevioType(IxnevioType.MOCK);
            value.valueUpdated();
        }
    }

    /**
     * Results match the classes by position; an empty array gives an empty result.
     */
    public Object[] fillSimpleDefaultValuesForReflection(Class<?>[] classes) {
        final Object[] result = new Object[classes.length];
        int index = 0;
        for (Class<?> clazz : classes) {
            result[index++] = fillSimpleValueForReflection(clazz);
        }
        return result;
    }

    /**
     * Maps a class to a concrete object by its IxnevioType. Strings become "reflection1" and other
     * basics their type default. Object-like and pair types become stub-only Mockito mocks, arrays
     * become zero-length arrays of the component type, and types with no case, such as MOCK or
     * ITERATOR, give null.
     */
    private Object fillSimpleValueForReflection(Class<?> clazz) {
        String canonicalName = clazz.getCanonicalName();
        IxnevioType type = IxnevioType.getIxnevioType(classLoader,canonicalName);
        switch (type) {
            case BASIC:
                if (TypeUtil.isString(canonicalName))
                    return createDefaultValueForString(REFLECTION_CALL_NAME);
                else
                    return TypeUtil.defaultValue(canonicalName);
            case OBJECT:
            case UNKNOWN:
            case PAIR:
                return Mockito.mock(clazz, Mockito.withSettings().stubOnly());
            case ARRAY:
                return Array.newInstance(clazz.getComponentType(), 0);
            case COLLECTION:
                Object collection = fillEmptyCollection(canonicalName);
                // A collection type that cannot be instantiated falls back to a stub-only mock.
                return collection == null? Mockito.mock(clazz, Mockito.withSettings().stubOnly()) : collection;
            case INPUT_STREAM:
                return new ByteArrayInputStream(new byte[0]);
            case OPTIONAL:
                return Optional.empty();
            case ENUM:
                // Attempt to find an enum constant
                String firstConstantName = Arrays.stream(clazz.getFields())
                        .filter(Field::isEnumConstant)
                        .map(Field::getName)
                        .findFirst()
                        .orElse(null);
                // Takes the first enum constant field returned by getFields; an enum with no
                // constants yields null.
                if (firstConstantName != null) {
                    return Enum.valueOf((Class<Enum>) clazz, firstConstantName);
                } else {
                    return null; // If no enum constants are found
                }
            case CLASS:
                return Object.class;
            case STRING_BUILDER:
                return new StringBuilder();
            default:
                return null;
        }
    }

    /**
     * A class with a no-arg constructor is instantiated directly. Otherwise a java.* type gets a
     * queue, map or set implementation, checked in that order, with ArrayList as the last resort;
     * any other class returns null, so the caller mocks it.
     */
    private Object fillEmptyCollection(String collectionClass) {
        ReflectionValueFiller filler = new ReflectionValueFiller(classLoader);
        if (filler.hasNoArgConstructor(collectionClass)) {
            return filler.newInstanceOf(collectionClass, new ArrayList<>());
        }
        if (collectionClass.startsWith("java.")) {
            TypeUtil classUtil = new TypeUtil(classLoader);
            if (classUtil.isQueueSubType(collectionClass)) {
                return new ArrayDeque<>();
            }
            if (classUtil.isMapSubType(collectionClass)) {
                return new HashMap<>();
            }
            if (classUtil.isSetSubType(collectionClass)) {
                return new HashSet<>();
            }
            return new ArrayList<>();
        }
        return null;
    }
}
