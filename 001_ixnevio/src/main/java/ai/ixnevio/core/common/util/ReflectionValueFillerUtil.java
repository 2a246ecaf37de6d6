package ai.ixnevio.core.common.util;

import ai.ixnevio.core.extractor.input.value.IxnevioType;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.mockito.Mockito;

/**
 * Simple default values used when a constructor or method is run by reflection only to see
 * whether it completes, and default names for values whose type is too general to create.
 * The members are declared static by hand so that callers may import them statically.
 */
@Slf4j
public final class ReflectionValueFillerUtil {

    /** Name used for the String arguments of a reflective test call ("reflection1"). */
    public static final String REFLECTION_CALL_NAME = "reflection";

    /**
     * Concrete stand-ins for types that are too general to create, by kind: a value typed only as
     * java.lang.Enum gets this enum class, so there are constants to pick from.
     */
    private static final Map<String, String> DEFAULT_SPECIAL_STRING_VALUES = Map.of(
            "enum", "java.time.DayOfWeek");

    private ReflectionValueFillerUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * The stand-in for the given kind ("enum"); null for an unknown kind.
     */
    public static String getDefaultSpecialStringValue(String kind) {
        return DEFAULT_SPECIAL_STRING_VALUES.get(kind);
    }

    /**
     * A digit is appended only when the last character isn't one: "name" gives "name1", "item2"
     * stays "item2", and an empty or null name gives "string1".
     */
    public static String createDefaultValueForString(String parameterName) {
        String result = StringUtils.isNotEmpty(parameterName) ? parameterName : "string";
        return StringUtils.isNumeric(result.substring(result.length() - 1)) ? result : result + "1";
    }

    /**
     * One value per class, in the same order; an empty array gives an empty result.
     */
    public static Object[] fillSimpleDefaultValuesForReflection(Class<?>[] classes) {
        final Object[] result = new Object[classes.length];
        int index = 0;
        for (Class<?> clazz : classes) {
            result[index++] = fillSimpleValueForReflection(clazz);
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fillSimpleValueForReflection(Class<?> clazz) {
        String canonicalName = clazz.getCanonicalName();
        // Primitives always get their default, since null cannot be passed for them.
        if (clazz.isPrimitive()) {
            return TypeUtil.defaultValue(canonicalName);
        }
        IxnevioType type = IxnevioType.getIxnevioType(canonicalName);
        switch (type) {
            case BASIC:
                if (TypeUtil.isString(canonicalName))
                    return createDefaultValueForString(REFLECTION_CALL_NAME);
                else
                    return TypeUtil.defaultValue(canonicalName);
            case OBJECT:
            case UNKNOWN:
            case PAIR:
                // Stub-only mocks stand in for objects, unknowns and pairs.
                return mockOrNull(clazz);
            case ARRAY:
                return Array.newInstance(clazz.getComponentType(), 0);
            case COLLECTION:
                Object collection = fillEmptyCollection(clazz);
                // A collection type that can't be instantiated falls back to a mock.
                return collection == null ? mockOrNull(clazz) : collection;
            case INPUT_STREAM:
                return new ByteArrayInputStream(new byte[0]);
            case OPTIONAL:
                return Optional.empty();
            case ENUM:
                // The first declared constant; an enum without constants gives null.
                return Arrays.stream(clazz.getFields())
                        .filter(Field::isEnumConstant)
                        .map(Field::getName)
                        .findFirst()
                        .map(name -> (Object) Enum.valueOf((Class<Enum>) clazz, name))
                        .orElse(null);
            case CLASS:
                return Object.class;
            case STRING_BUILDER:
                return new StringBuilder();
            default:
                // Any other type, such as MOCK or ITERATOR, yields null.
                return null;
        }
    }

    private static Object mockOrNull(Class<?> clazz) {
        // Final classes and the like cannot be mocked; null is passed instead.
        try {
            return Mockito.mock(clazz, Mockito.withSettings().stubOnly());
        } catch (RuntimeException e) {
            log.debug("Could not mock {} for a reflective call: {}", clazz.getName(), e.getMessage());
            return null;
        }
    }

    private static Object fillEmptyCollection(Class<?> collectionClass) {
        // A public no-arg constructor of a concrete class is preferred over the interface fallbacks.
        if (!collectionClass.isInterface() && !Modifier.isAbstract(collectionClass.getModifiers())) {
            try {
                Constructor<?> constructor = collectionClass.getConstructor();
                return constructor.newInstance();
            } catch (ReflectiveOperationException | RuntimeException e) {
                log.debug("No usable no-arg constructor for {}", collectionClass.getName());
            }
        }
        String collectionClassName = collectionClass.getName();
        if (collectionClassName.startsWith("java.")) {
            // Queue is checked first, then Map and Set; any other java.* collection becomes an
            // ArrayList.
            if (TypeUtil.isQueueSubType(collectionClassName)) {
                return new ArrayDeque<>();
            }
            if (TypeUtil.isMapSubType(collectionClassName)) {
                return new HashMap<>();
            }
            if (TypeUtil.isSetSubType(collectionClassName)) {
                return new HashSet<>();
            }
            return new ArrayList<>();
        }
        // A non-java.* class without a no-arg constructor gives null, which the caller replaces
        // with a mock.
        return null;
    }
}
