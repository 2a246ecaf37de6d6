/*
 * Classifies Java type names given as strings (such as "int", "java.util.List" or "byte[]"), turns
 * text into values of those types, and picks default values and default implementations.
 * Exact-name checks compare against the constant tables declared at the top. Hierarchy checks
 * instead load the named class through the class loader held by ExecutionContextHolder and test
 * assignability with isSecondClassInheritsFromFirst, so they need an execution context to be in
 * place. loadClass turns a missing class into IllegalStateException, and safeLoadClass turns that
 * into null, which the null-tolerant assignability test reads as false. Lombok's @UtilityClass
 * makes every member static.
 */
package ai.ixnevio.core.common.util;

import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContentExtraInfo;
import ai.ixnevio.core.smt.z3.expression.RealMethodCallerUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Utility class for type-related operations.
 * Provides methods for checking types, converting between types, and more.
 */
@Slf4j
@UtilityClass
public class TypeUtil {
    /**
     * Class names are written as Class.getName reports them, so they can be compared directly with
     * names taken from loaded classes and passed to the class loader.
     */
    public static final String JAVA_PACKAGE = "java.";
    /**
     * \w matches no dot, so only a class directly in java.lang matches: "java.lang.String" does,
     * "java.lang.reflect.Method" does not.
     */
    public static final String JAVA_LANG_PACKAGE_REGEX = "^java\\.lang\\.\\w+$";
    public static final String JAVA_FUNCTION_PACKAGE = "java.util.function";
    public static final String JAVA_LANG_EXCEPTION = "java.lang.Exception";
    public static final String JAVA_LANG_THROWABLE = "java.lang.Throwable";
    public static final String COLLECTION_CLASS_TYPE = "java.util.Collection";
    public static final String CLASS_TYPE = "java.lang.Class";
    public static final String JAVA_UTIL_COLLECTORS = "java.util.stream.Collectors";
    public static final String JAVA_UTIL_COLLECTIONS = "java.util.Collections";
    public static final String APACHE_COMMONS_COLLECTION_UTILS = "org.apache.commons.collections4.CollectionUtils";
    public static final String JAVA_LANG_MATH = "java.lang.Math";
    public static final String JAVA_UTIL_ARRAYS = "java.util.Arrays";
    public static final String INPUT_STREAM_CLASS_TYPE = "java.io.InputStream";
    public static final String LIST_CLASS_TYPE = "java.util.List";
    public static final String DEFAULT_LIST_CLASS_TYPE = "java.util.ArrayList";
    public static final String ABSTRACT_COLLECTION_CLASS_TYPE = "java.util.AbstractCollection";
    public static final String ABSTRACT_LIST_CLASS_TYPE = "java.util.AbstractList";
    public static final String ABSTRACT_SET_CLASS_TYPE = "java.util.AbstractSet";
    public static final String ABSTRACT_QUEUE_CLASS_TYPE = "java.util.AbstractQueue";
    public static final String ABSTRACT_MAP_CLASS_TYPE = "java.util.AbstractMap";
    public static final String IMMUTABLE_LIST_CLASS_TYPE = "com.google.common.collect.ImmutableList";
    public static final String IMMUTABLE_MAP_CLASS_TYPE = "com.google.common.collect.ImmutableMap";
    public static final String GOOGLE_COLLECT_MAPS = "com.google.common.collect.Maps";
    public static final String SET_CLASS_TYPE = "java.util.Set";
    public static final String DEFAULT_SET_CLASS_TYPE = "java.util.HashSet";
    public static final String TREE_SET_CLASS_TYPE = "java.util.TreeSet";
    public static final String QUEUE_CLASS_TYPE = "java.util.Queue";
    public static final String DEQUE_CLASS_TYPE = "java.util.Deque";
    public static final String DEFAULT_ABSTRACT_QUEUE_CLASS_TYPE = "java.util.concurrent.ConcurrentLinkedQueue";
    public static final String STACK_CLASS_TYPE = "java.util.Stack";
    public static final String PRIORITY_QUEUE_CLASS_TYPE = "java.util.PriorityQueue";
    public static final String DEFAULT_QUEUE_CLASS_TYPE = "java.util.ArrayDeque";
    public static final String BLOCKING_QUEUE_CLASS_TYPE = "java.util.concurrent.BlockingQueue";
    public static final String DEFAULT_BLOCKING_QUEUE_CLASS_TYPE = "java.util.concurrent.LinkedBlockingQueue";
    public static final String MAP_CLASS_TYPE = "java.util.Map";
    public static final String DEFAULT_MAP_CLASS_TYPE = "java.util.HashMap";
    /**
     * Nested classes use the binary name with '$', which is the form the class loader resolves and
     * Class.getName returns.
     */
    public static final String MAP_ENTRY_CLASS_TYPE = "java.util.Map$Entry";
    public static final String CONCURRENT_MAP_CLASS_TYPE = "java.util.concurrent.ConcurrentMap";
    public static final String ENUM_MAP_CLASS_TYPE = "java.util.EnumMap";
    public static final String DEFAULT_CONCURRENT_MAP_CLASS_TYPE = "java.util.concurrent.ConcurrentHashMap";
    public static final String ENUM_SET_CLASS_TYPE = "java.util.EnumSet";
    public static final String STRING_CLASS_TYPE = "java.lang.String";
    public static final String OBJECTS_CLASS_TYPE = "java.util.Objects";
    public static final String GOOGLE_PRECONDITIONS_CLASS_TYPE = "com.google.common.base.Preconditions";
    public static final String BITCOINJ_PRECONDITIONS_CLASS_TYPE = "org.bitcoinj.base.internal.Preconditions";
    public static final String IXNEVIO_CORE_PRECONDITIONS_CLASS_TYPE = "ai.ixnevio.core.common.util.Preconditions";
    public static final String COMMON_LANGS_PRECONDITIONS_CLASS_TYPE = "org.apache.commons.lang3.Validate";
    public static final String ITERATOR_CLASS_TYPE = "java.util.Iterator";
    public static final String ENUM_CLASS_TYPE = "java.lang.Enum";
    public static final String STRING_BUILDER_CLASS_TYPE = "java.lang.StringBuilder";
    public static final String FUNCTION_CLASS_TYPE = "java.util.function.Function";
    public static final String STREAM_CLASS_TYPE = "java.util.stream.Stream";
    public static final String OPTIONAL_CLASS_TYPE = "java.util.Optional";
    public static final String ANY_GENERIC_MARK = "?";
    public static final String NUMBER_CLASS_TYPE = "java.lang.Number";
    public static final String CHAR_SEQUENCE_CLASS_TYPE = "java.lang.CharSequence";
    public static final String INTEGER_CLASS_TYPE = "java.lang.Integer";
    public static final String LONG_CLASS_TYPE = "java.lang.Long";
    public static final String DOUBLE_CLASS_TYPE = "java.lang.Double";
    public static final String FLOAT_CLASS_TYPE = "java.lang.Float";
    public static final String CLASS_NOT_FOUND_EXCEPTION = "java.lang.ClassNotFoundException";
    public static final String JAVA_LANG_RUNTIME_EXCEPTION = "java.lang.RuntimeException";
    public static final String SHORT_CLASS_TYPE = "java.lang.Short";
    public static final String BYTE_CLASS_TYPE = "java.lang.Byte";
    public static final String CHARACTER_CLASS_TYPE = "java.lang.Character";
    public static final String BOOLEAN_CLASS_TYPE = "java.lang.Boolean";
    public static final String APACHE_COMMON_IMMUTABLE_PAIR_TYPE = "org.apache.commons.lang3.tuple.ImmutablePair";
    public static final String APACHE_COMMONS_PAIR_TYPE = "org.apache.commons.lang3.tuple.Pair";
    public static final String OBJECT_CLASS = "java.lang.Object";
    public static final String ITERABLE_INTERFACE = "java.lang.Iterable";
    public static final String SYSTEM_CLASS = "java.lang.System";
    public static final String DATE_CLASS = "java.util.Date";
    public static final String MONO_CLASS_TYPE = "reactor.core.publisher.Mono";
    public static final String FLUX_CLASS_TYPE = "reactor.core.publisher.Flux";
    public static final String SERIALIZABLE_INTERFACE = "java.io.Serializable";
    public static final String BIGDECIMAL_CLASS = "java.math.BigDecimal";
    public static final String BIGINTEGER_CLASS = "java.math.BigInteger";
    public static final String BUILDER_PATTERN_START_FUNCTION = "builder";
    public static final String BUILDER_PATTERN_END_FUNCTION = "build";

    /**
     * Primitive keywords, which is what Class.getName returns for primitive classes; void is kept
     * apart in VOID_RETURN and belongs to none of the type tables below.
     */
    public static final String BOOLEAN_TYPE = "boolean";
    public static final String BYTE_TYPE = "byte";
    public static final String CHAR_TYPE = "char";
    public static final String SHORT_TYPE = "short";
    public static final String INTEGER_TYPE = "int";
    public static final String LONG_TYPE = "long";
    public static final String FLOAT_TYPE = "float";
    public static final String DOUBLE_TYPE = "double";

    public static final String VOID_RETURN = "void";

    /**
     * Static fields start in textual order, so each table built with ArrayUtils.addAll must come
     * after the tables it combines, or it would read null.
     */
    private final String[] numberPrimitiveTypes = new String[] {
        BYTE_TYPE,
        SHORT_TYPE,
        INTEGER_TYPE,
        LONG_TYPE,
        FLOAT_TYPE,
        DOUBLE_TYPE
    };
    private final String[] javaMathObjectTypes = new String[] {
        BIGDECIMAL_CLASS,
        BIGINTEGER_CLASS
    };

    /**
     * Holds java.lang.Number itself, so isNumber and isNumberObjectTypes accept the abstract
     * Number name as well as the six wrappers.
     */
    private final String[] numberObjectTypes = new String[] {
        INTEGER_CLASS_TYPE,
        LONG_CLASS_TYPE,
        DOUBLE_CLASS_TYPE,
        FLOAT_CLASS_TYPE,
        SHORT_CLASS_TYPE,
        BYTE_CLASS_TYPE
        ,NUMBER_CLASS_TYPE
    };

    /**
     * Seven wrapper names followed by the two java.math names, 9 entries.
     */
    private final String[] numberMathTypes = ArrayUtils.addAll(numberObjectTypes, javaMathObjectTypes);

    /**
     * Six primitive names plus the 9 above gives 15 number type names; boolean and char are not
     * numbers here.
     */
    private final String[] numberTypes = ArrayUtils.addAll(numberPrimitiveTypes, numberMathTypes);

    /**
     * All eight primitive keywords: the six numeric ones plus boolean and char.
     */
    private final String[] primitiveTypes = ArrayUtils.addAll(numberPrimitiveTypes, new String[]{
        BOOLEAN_TYPE,
        CHAR_TYPE
    });

    /**
     * The 9 number object and math names plus Boolean, Character and String gives 12, so String
     * counts as a basic object type.
     */
    private final String[] basicTypesWithoutPrimitives = ArrayUtils.addAll(numberMathTypes, new String[]{
        BOOLEAN_CLASS_TYPE,
        CHARACTER_CLASS_TYPE,
        STRING_CLASS_TYPE
    });

    /**
     * 8 primitives plus 12 object names gives the 20 names isBasicType accepts.
     */
    private final String[] basicTypes = ArrayUtils.addAll(primitiveTypes, basicTypesWithoutPrimitives );

    private final String[] booleanTypes = {
        BOOLEAN_TYPE,
        BOOLEAN_CLASS_TYPE
    };

    /**
     * Prefix of the IllegalStateException message from loadClass, followed by the class name that
     * failed.
     */
    private final String CLASS_NOT_FOUND_ERR_MSG = "Class not found: ";
    public static final String ARRAY_NOTATION = "[]";

    public enum COLLECTION_TYPE {
        LIST,
        SET,
        MAP
    }

    /**
     * Exact match only, so a generic form such as "java.util.List<java.lang.String>" or an array
     * such as "int[]" gives false, and so does null.
     */
    public boolean isBasicType(String type) {
        return Arrays.asList(basicTypes).contains(type);
    }

    public boolean isJavaMathType(String type) {
        return Arrays.asList(javaMathObjectTypes).contains(type);
    }

    /**
     * One array level only: "java.lang.String[]" and "int[]" match, "int[][]" does not; the
     * suffixed list is rebuilt on each call.
     */
    public static boolean isArrayBasicType(String type) {
        return Arrays.stream(basicTypes).map(it -> it + ARRAY_NOTATION).toList().contains(type);
    }

    public static boolean isArrayObjectClass(String type) {
        return (OBJECT_CLASS+ARRAY_NOTATION).equals(type);
    }

    /**
     * Takes the text before the first "[]", so "a.Color[][]" checks "a.Color"; the element type
     * must load through the context class loader to count as an enum.
     */
    public static boolean isArrayEnumType(String type) {
        if (type == null) {
            return false;
        } 
        int index = type.indexOf(ARRAY_NOTATION);
        if (index == -1) {
            return false;
        }
        return isEnum(type.substring(0, index));
    }

    public boolean isBasicObjectType(String type) {
        return Arrays.asList(basicTypesWithoutPrimitives).contains(type);
    }

    /**
     * Like isArrayBasicType but limited to the eight primitive keywords, so "java.lang.Integer[]"
     * gives false.
     */
    public static boolean isArrayBasicPrimitiveType(String type) {
        return Arrays.stream(primitiveTypes).map(it -> it + ARRAY_NOTATION).toList().contains(type);
    }

    public static boolean isBasicPrimitiveType(String type) {
        return Arrays.asList(primitiveTypes).contains(type);
    }

    /**
     * Follows Java's widening primitive conversions: true when a value of firstType can widen to
     * secondType.
     */
    public static boolean isBasicPrimitiveTypeAndSecondAcceptFirst(String firstType, String secondType) {
        if (!isBasicPrimitiveType(firstType) || !isBasicPrimitiveType(secondType)) {
            return false;
        }
        // Examples: ("char", "int") gives true, ("short", "char") gives false, and boolean falls
        // to default and is never accepted. An identical pair gives false, except ("double",
        // "double"), which the shared float/double case accepts.
        return switch (firstType) {
            case BYTE_TYPE -> List.of(SHORT_TYPE, INTEGER_TYPE, LONG_TYPE, FLOAT_TYPE, DOUBLE_TYPE).contains(secondType);
            case CHAR_TYPE -> List.of(INTEGER_TYPE, LONG_TYPE, FLOAT_TYPE, DOUBLE_TYPE).contains(secondType);
            case SHORT_TYPE -> List.of(INTEGER_TYPE, LONG_TYPE, FLOAT_TYPE, DOUBLE_TYPE).contains(secondType);
            case INTEGER_TYPE -> List.of(LONG_TYPE, FLOAT_TYPE, DOUBLE_TYPE).contains(secondType);
            case LONG_TYPE -> List.of(FLOAT_TYPE, DOUBLE_TYPE).contains(secondType);
            case FLOAT_TYPE, DOUBLE_TYPE -> DOUBLE_TYPE.equals(secondType);
            default -> false;
        };
    }

    public static boolean isArray(String type) {
        return type != null && type.endsWith(ARRAY_NOTATION);
    }

    /**
     * Strips one trailing "[]", so "int[][]" gives "int[]"; a non-array name or null is returned
     * unchanged.
     */
    public static String arrayType(String type) {
        if (type != null && type.endsWith(ARRAY_NOTATION)) {
            return type.substring(0, type.length() - ARRAY_NOTATION.length());
        }
        return type;
    }

    public boolean isBooleanType(String type) {
        return Arrays.asList(booleanTypes).contains(type);
    }

    public boolean isNumber(String type) {
        return Arrays.asList(numberTypes).contains(type);
    }

    public boolean isNumberObjectTypes(String type) {
        return Arrays.asList(numberObjectTypes).contains(type);
    }

    /**
     * Parses text into a value of the named type. Unparsable numbers give null through the
     * NumberFormatException catch, a type that cannot be loaded gives null through the
     * IllegalStateException from loadClass, and a type that is not a supertype of String gives
     * null through the ClassCastException from the cast. type must be non-null, since a switch on
     * null throws.
     */
    public Object cast(String obj, String type) {
        try {
            return switch (type) {
                // Boolean.parseBoolean never throws: any text other than a case-insensitive "true"
                // gives false.
                case BOOLEAN_TYPE, BOOLEAN_CLASS_TYPE -> Boolean.parseBoolean(obj);
                case BYTE_TYPE, BYTE_CLASS_TYPE -> Byte.parseByte(obj);
                // Empty text gives null and longer text keeps only its first character, so "xy"
                // gives 'x'.
                case CHAR_TYPE, CHARACTER_CLASS_TYPE -> obj.isEmpty() ? null : obj.charAt(0);
                case SHORT_TYPE, SHORT_CLASS_TYPE -> Short.parseShort(obj);
                case INTEGER_TYPE, INTEGER_CLASS_TYPE -> Integer.parseInt(obj);
                case LONG_TYPE, LONG_CLASS_TYPE -> Long.parseLong(obj);
                case FLOAT_TYPE, FLOAT_CLASS_TYPE -> Float.parseFloat(obj);
                case DOUBLE_TYPE, DOUBLE_CLASS_TYPE -> Double.parseDouble(obj);
                case BIGDECIMAL_CLASS -> new BigDecimal(obj);
                case BIGINTEGER_CLASS -> new BigInteger(obj);
                // NumberUtils.createNumber chooses the result type from the text, so "12" gives an
                // Integer and "9999999999" a Long; malformed text throws NumberFormatException,
                // which the catch turns into null.
                case NUMBER_CLASS_TYPE -> NumberUtils.createNumber(obj);
                case STRING_CLASS_TYPE -> obj;
                default -> {
                    // Other types are cast, not converted, so this succeeds only when the loaded
                    // class is a supertype of String, such as java.lang.Object or
                    // java.lang.CharSequence; any other class gives null.
                    Class<?> theClass = loadClass(type);
                    yield theClass.cast(obj);
                }
            };
        } catch (NumberFormatException | IllegalStateException | ClassCastException e) {
            return null;
        }
    }

    /**
     * Maps a primitive keyword to its wrapper name, e.g. "int" gives "java.lang.Integer"; a null
     * input makes the switch throw.
     */
    public String fromClassToClassTypeForPrimitives(String input) {
        return switch (input) {
            case BOOLEAN_TYPE -> BOOLEAN_CLASS_TYPE;
            case BYTE_TYPE -> BYTE_CLASS_TYPE;
            case CHAR_TYPE -> CHARACTER_CLASS_TYPE;
            case DOUBLE_TYPE -> DOUBLE_CLASS_TYPE;
            case FLOAT_TYPE -> FLOAT_CLASS_TYPE;
            case INTEGER_TYPE -> INTEGER_CLASS_TYPE;
            case LONG_TYPE -> LONG_CLASS_TYPE;
            case SHORT_TYPE -> SHORT_CLASS_TYPE;
            default -> input; // If it doesn't match any primitive type, return the input as is
        };
    }

    public boolean isPrimitiveInt(String type) {
        return INTEGER_TYPE.equals(type);
    }

    /**
     * The isX checks accept both the primitive keyword and the wrapper name, while the
     * isPrimitiveX checks accept only the keyword.
     */
    public boolean isInt(String type) {
        return isPrimitiveInt(type) || Objects.equals(type, INTEGER_CLASS_TYPE);
    }

    public boolean isChar(String type) {
        return CHAR_TYPE.equals(type) || Objects.equals(type, CHARACTER_CLASS_TYPE);
    }

    public boolean isPrimitiveByte(String type) {
        return BYTE_TYPE.equals(type);
    }

    public boolean isByte(String type) {
        return isPrimitiveByte(type) || Objects.equals(type, BYTE_CLASS_TYPE);
    }

    public boolean isPrimitiveLong(String type) {
        return LONG_TYPE.equals(type);
    }

    public boolean isLong(String type) {
        return isPrimitiveLong(type) || Objects.equals(type, LONG_CLASS_TYPE);
    }

    public boolean isPrimitiveShort(String type) {
        return SHORT_TYPE.equals(type);
    }

    public boolean isShort(String type) {
        return isPrimitiveShort(type) || Objects.equals(type, SHORT_CLASS_TYPE);
    }

    public boolean isPrimitiveDouble(String type) {
        return DOUBLE_TYPE.equals(type);
    }

    public boolean isDouble(String type) {
        return isPrimitiveDouble(type) || Objects.equals(type, DOUBLE_CLASS_TYPE);
    }

    public boolean isBigDecimal(String type) {
        return Objects.equals(type, BIGDECIMAL_CLASS);
    }

    public boolean isBigInteger(String type) {
        return Objects.equals(type, BIGINTEGER_CLASS);
    }

    public boolean isPrimitiveFloat(String type) {
        return FLOAT_TYPE.equals(type);
    }

    public boolean isFloat(String type) {
        return isPrimitiveFloat(type) || Objects.equals(type, FLOAT_CLASS_TYPE);
    }

    /**
     * Covers float, double, their wrappers and BigDecimal; BigInteger is integral and therefore
     * excluded.
     */
    public boolean isFloatingPoint(String type) {
        return isFloat(type) || isDouble(type) || isBigDecimal(type);
    }

    public boolean isString(String type) {
        return Objects.equals(type, STRING_CLASS_TYPE);
    }

    public boolean isCharSequence(String type) {
        return Objects.equals(type, CHAR_SEQUENCE_CLASS_TYPE);
    }

    public boolean isObjects(String type) {
        return Objects.equals(type, OBJECTS_CLASS_TYPE);
    }

    /**
     * Exact names of four precondition helper classes; a subclass or a generic form of these names
     * gives false.
     */
    public boolean isPreconditions(String type) {
        return Objects.equals(type, GOOGLE_PRECONDITIONS_CLASS_TYPE) ||
        Objects.equals(type, BITCOINJ_PRECONDITIONS_CLASS_TYPE)  ||
        Objects.equals(type, COMMON_LANGS_PRECONDITIONS_CLASS_TYPE) ||
        Objects.equals(type, IXNEVIO_CORE_PRECONDITIONS_CLASS_TYPE);
    }

    public boolean isIterator(String type) {
        return  Objects.equals(type, ITERATOR_CLASS_TYPE);
    }

    public boolean isStream(String type) {
        return  Objects.equals(type, STREAM_CLASS_TYPE);
    }

    /**
     * The Reactor publishers a WebFlux endpoint returns: Mono and Flux.
     */
    public boolean isReactive(String type) {
        return Objects.equals(type, MONO_CLASS_TYPE) || Objects.equals(type, FLUX_CLASS_TYPE);
    }

    public boolean isOptional(String type) {
        return  Objects.equals(type, OPTIONAL_CLASS_TYPE);
    }

    public boolean isEnumMap(String type) {
        return Objects.equals(type, ENUM_MAP_CLASS_TYPE);
    }

    public boolean isMapEntry(String type) {
        return Objects.equals(type, MAP_ENTRY_CLASS_TYPE);
    }

    public boolean isImmutablePair(String type) {
        return Objects.equals(type, APACHE_COMMON_IMMUTABLE_PAIR_TYPE);
    }

    public boolean isApacheCommonsPair(String type) {
        return Objects.equals(type, APACHE_COMMONS_PAIR_TYPE);
    }

    public boolean isClassType(String type) {
        return Objects.equals(type, CLASS_TYPE);
    }

    public boolean isObjectClass(String type) { 
        return Objects.equals(type, OBJECT_CLASS);
    }

    public boolean isSerializableInterface(String type) {
        return Objects.equals(type, SERIALIZABLE_INTERFACE);
    }

    public boolean isIterableInterface(String type) {
        return Objects.equals(type, ITERABLE_INTERFACE);
    }

    public boolean isSystemClass(String type) {
        return Objects.equals(type, SYSTEM_CLASS);
    }

    public boolean isEnumClassType(String type) {
        return Objects.equals(type, ENUM_CLASS_TYPE);
    }

    public boolean isStringBuilder(String type) {
        return Objects.equals(type, STRING_BUILDER_CLASS_TYPE);
    }

    /**
     * Keeps only the last space-separated token, so "final java.util.List" passes "java.util.List"
     * to ClassUtil.extractClassName; blank or null input gives "".
     */
    public String extractTypeName(String type) {
        if (StringUtils.isNotBlank(type)) {
            String[] split = type.split(" ");
            return ClassUtil.extractClassName(split[split.length-1]);
        }
        return "";
    }

    /**
     * A plain prefix test, so classes in subpackages of java.util.function also match.
     */
    public boolean isFromJavaFunctionPackage(String type) {
        return type != null && type.startsWith(JAVA_FUNCTION_PACKAGE);
    }

    public boolean isVoid(String type) {
        return Objects.equals(type, VOID_RETURN);
    }
    /**
     * Returns the default value for a given type. For most types, this will be null. For numeric types, it will be 0.
     *
     * @param type The type to get the default value for.
     * @return The default value.
     */
    public Object defaultValue(String type) {
        if (type == null) {
            return null;
        }
        return switch (type) {
            // short, Short and Number all get the Integer 0, not a Short.
            case INTEGER_TYPE, INTEGER_CLASS_TYPE, SHORT_TYPE,
                    SHORT_CLASS_TYPE, NUMBER_CLASS_TYPE -> 0;
            // The cast makes the boxed result a Byte instead of an Integer.
            case BYTE_TYPE, BYTE_CLASS_TYPE -> (byte) 0;
            case LONG_TYPE, LONG_CLASS_TYPE -> 0L;
            case FLOAT_TYPE, FLOAT_CLASS_TYPE -> 0.0f;
            case DOUBLE_TYPE, DOUBLE_CLASS_TYPE -> 0.0;
            case CHAR_TYPE, CHARACTER_CLASS_TYPE -> 'A';
            case BOOLEAN_TYPE, BOOLEAN_CLASS_TYPE -> false;
            case BIGDECIMAL_CLASS -> BigDecimal.ZERO;
            case BIGINTEGER_CLASS -> BigInteger.ZERO;
            default -> null;
        };
    }

    /**
     * Returns the default value for a given type. For most types, this will be null. For numeric types, it will be 0.
     *
     * @param type The type to get the default value for.
     * @return The default value.
     */
    public Object defaultValueOfJavaInitialization(String type) {
        if (type == null) {
            return null;
        }
        // Only primitive keywords get a value; wrapper and every other name give null, which is
        // what Java gives an uninitialised reference field.
        return switch (type) {
            case INTEGER_TYPE, SHORT_TYPE,
                    CHAR_TYPE -> 0;
            case BYTE_TYPE -> (byte) 0;
            case LONG_TYPE -> 0L;
            case FLOAT_TYPE -> 0.0f;
            case DOUBLE_TYPE -> 0.0;
            case BOOLEAN_TYPE -> false;
            default -> null;
        };
    }

    /**
     * Maps an interface or abstract collection name to a concrete class to instantiate; a name
     * that is already concrete gives null, except EnumSet and EnumMap, which map to themselves.
     */
    public String getDefaultImplementation(String type) {
        if (type == null) {
            return null;
        }
        return switch (type) {
            // Iterable also maps to ArrayList, so a bare Iterable is built as a list.
            case LIST_CLASS_TYPE, COLLECTION_CLASS_TYPE, ABSTRACT_LIST_CLASS_TYPE,
                    ABSTRACT_COLLECTION_CLASS_TYPE, ITERABLE_INTERFACE -> DEFAULT_LIST_CLASS_TYPE;
            case SET_CLASS_TYPE, ABSTRACT_SET_CLASS_TYPE -> DEFAULT_SET_CLASS_TYPE;
            case QUEUE_CLASS_TYPE, DEQUE_CLASS_TYPE ->  DEFAULT_QUEUE_CLASS_TYPE;
            case ABSTRACT_QUEUE_CLASS_TYPE -> DEFAULT_ABSTRACT_QUEUE_CLASS_TYPE;
            case BLOCKING_QUEUE_CLASS_TYPE -> DEFAULT_BLOCKING_QUEUE_CLASS_TYPE;
            case MAP_CLASS_TYPE, ABSTRACT_MAP_CLASS_TYPE -> DEFAULT_MAP_CLASS_TYPE;
            case CONCURRENT_MAP_CLASS_TYPE -> DEFAULT_CONCURRENT_MAP_CLASS_TYPE;
            case ENUM_SET_CLASS_TYPE -> ENUM_SET_CLASS_TYPE;
            case ENUM_MAP_CLASS_TYPE -> ENUM_MAP_CLASS_TYPE;
            default -> null;
        };
    }

    public boolean isCollection(String type) {
        return isCollection(type, true);
    }

    /**
     * A non-null getDefaultImplementation result counts as constructible, so with
     * checkHasSomeConstructor false only the Collection/Map hierarchy test decides.
     */
    public boolean isCollection(String type, boolean checkHasSomeConstructor) {
        if (type == null || isBasicType(type) || isArray(type) || VOID_RETURN.equals(type)) {
            return false;
        }
        // Iterable is a supertype, not a subtype, of Collection, so the assignability test below
        // would reject it; it is accepted here before any loading.
        if (isIterableInterface(type)) {
            return true;
        }
        try {
            // A name that cannot be loaded throws IllegalStateException, which the catch below
            // turns into false.
            Class<?> typeClass = loadClass(type);
            // A base class the loader cannot find is filtered out, and if both are missing no type
            // can qualify.
            List<Class<?>> collectionsClasses = Stream.of(
                safeLoadClass(COLLECTION_CLASS_TYPE),
                safeLoadClass(MAP_CLASS_TYPE)
            ).filter(Objects::nonNull).toList();
            // Map does not extend Collection, so both roots are tested; "java.util.Iterator" fails
            // both and gives false.
            boolean derivesFromList = collectionsClasses.stream().anyMatch(it -> isSecondClassInheritsFromFirst(it, typeClass));
            if (!derivesFromList) {
                return false;
            }
            // Interfaces and abstract types with a known default implementation, such as
            // "java.util.List", are accepted here before any constructor check.
            if (getDefaultImplementation(type) != null) {
                return true;
            }
            if (!checkHasSomeConstructor) {
                return true;
            }
            ClassWrapper classWrapper = ClassWrapperCache.getInstance().getClassWrapper(type);
            // An interface or abstract class that reaches this point has no default
            // implementation, so it cannot be instantiated and is rejected.
            if (classWrapper.isInterface() || classWrapper.isAbstract()) {
                return false;
            }
            if (RealMethodCallerUtil.hasDefaultConstructor(type)) {
                return true;
            }
            // With no no-argument constructor, a constructor or static construction function found
            // by UnknownObjectContentUtil is enough.
            UnknownObjectContentExtraInfo extraInfo = UnknownObjectContentUtil.createExtraInfoForGetterSetterConstructorAndBuilder(type);
            return !extraInfo.getConstructors().isEmpty() || !extraInfo.getStaticConstructFunctions().isEmpty();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public boolean isInputStream(String type) {
        if (type == null || isBasicType(type) || isArray(type)) {
            return false;
        }
        // The type is loaded with safeLoadClass, so an unknown name gives null and the test gives
        // false.
        Class<?> typeClass = safeLoadClass(INPUT_STREAM_CLASS_TYPE);
        return isSecondClassInheritsFromFirst(typeClass, safeLoadClass(type));
    }

    public boolean isIteratorType(String type) {
        return Objects.equals(type, ITERATOR_CLASS_TYPE);
    }

    public boolean isEnum(String type) {
        if (type == null || isBasicType(type) || isArray(type)) {
            return false;
        }
        Class<?> typeClass = safeLoadClass(type);
        // Class.isEnum is false for the anonymous class of an enum constant that has its own body,
        // so such a name gives false.
        return typeClass != null && typeClass.isEnum();
    }

    public boolean isListSubType(String valueType) {
        if (valueType == null || isBasicType(valueType) || isArray(valueType)) {
            return false;
        }
        // Both classes are loaded with safeLoadClass, so an unloadable name on either side gives
        // false rather than an exception.
        return isSecondClassInheritsFromFirst(safeLoadClass(LIST_CLASS_TYPE), safeLoadClass(valueType)) ;
    }

    public boolean isSetSubType(String valueType) {
        if (valueType == null || isBasicType(valueType) || isArray(valueType)) {
            return false;
        }
        return isSecondClassInheritsFromFirst(safeLoadClass(SET_CLASS_TYPE), safeLoadClass(valueType));
    }

    public boolean isQueueSubType(String valueType) {
        if (valueType == null || isBasicType(valueType) || isArray(valueType)) {
            return false;
        }
        return isSecondClassInheritsFromFirst(safeLoadClass(QUEUE_CLASS_TYPE), safeLoadClass(valueType));
    }

    public boolean isStack(String valueType) {
        if (valueType == null || isBasicType(valueType) || isArray(valueType)) {
            return false;
        }
        return isSecondClassInheritsFromFirst(safeLoadClass(STACK_CLASS_TYPE), safeLoadClass(valueType));
    }

    public boolean isPriorityQueueSubType(String valueType) {
        if (valueType == null || isBasicType(valueType) || isArray(valueType)) {
            return false;
        }
        return isSecondClassInheritsFromFirst(safeLoadClass(PRIORITY_QUEUE_CLASS_TYPE), safeLoadClass(valueType));
    }

    public boolean isMapSubType(String valueType) {
        if (valueType == null || isBasicType(valueType) || isArray(valueType)) {
            return false;
        }
        // Unlike the List, Set and Queue checks, Map is loaded with loadClass, so if the loader
        // cannot find java.util.Map this throws IllegalStateException instead of returning false.
        return isSecondClassInheritsFromFirst(loadClass(MAP_CLASS_TYPE), safeLoadClass(valueType));
    }

    public boolean isThrowable(String valueType) {
        if (valueType == null || isBasicType(valueType) || isArray(valueType)) {
            return false;
        }
        // Throwable is loaded with loadClass, so a missing base class throws; an unknown valueType
        // still gives false through safeLoadClass.
        return isSecondClassInheritsFromFirst(loadClass(JAVA_LANG_THROWABLE), safeLoadClass(valueType));
    }

    public boolean isException(String valueType) {
        if (valueType == null || isBasicType(valueType) || isArray(valueType)) {
            return false;
        }
        return isSecondClassInheritsFromFirst(loadClass(JAVA_LANG_EXCEPTION), safeLoadClass(valueType));
    }

    public boolean isCheckedException(String exceptionType) {
        if (exceptionType == null || isBasicType(exceptionType) || isArray(exceptionType)) {
            return false;
        }
        // An unknown name gives null here, which makes the first assignability test false, so the
        // whole check gives false.
        Class<?> exceptionClass = safeLoadClass(exceptionType);
        // Any Throwable that is neither a RuntimeException nor an Error counts, so
        // java.lang.Throwable and the Exception subclasses outside RuntimeException qualify.
        return isSecondClassInheritsFromFirst(loadClass(JAVA_LANG_THROWABLE), exceptionClass) &&
            !isSecondClassInheritsFromFirst(loadClass(JAVA_LANG_RUNTIME_EXCEPTION), exceptionClass) &&
            !isSecondClassInheritsFromFirst(loadClass("java.lang.Error"), exceptionClass);
    }

    public boolean isFunctionType(String type) {
        if (type == null || isBasicType(type) || isArray(type)) {
            return false;
        }
        return isSecondClassInheritsFromFirst(safeLoadClass(FUNCTION_CLASS_TYPE), safeLoadClass(type));
    }

    /**
     * The first argument is the base: (List, ArrayList) gives true, (ArrayList, List) gives false,
     * a class paired with itself gives true, and either class null gives false.
     */
    public boolean isSecondClassInheritsFromFirst(Class<?> baseClass, Class<?> referenceClass){
        if (baseClass == null || referenceClass == null) {
            return false;
        }
        return baseClass.isAssignableFrom(referenceClass);
    }

    public boolean isListInterface(String valueType) {
        return LIST_CLASS_TYPE.equals(valueType);
    }

    public boolean isSetInterface(String valueType) {
        return SET_CLASS_TYPE.equals(valueType);
    }

    public boolean isCollectionInterface(String valueType) {
        return COLLECTION_CLASS_TYPE.equals(valueType);
    }

    public boolean isQueueInterface(String valueType) {
        return QUEUE_CLASS_TYPE.equals(valueType);
    }

    public boolean isMapInterface(String valueType) {
        return MAP_CLASS_TYPE.equals(valueType);
    }

    public boolean isList(String type) {
        // The exact interface name still gives true when the class loader cannot load
        // java.util.List and the subtype test fails.
        return isListSubType(type) || isListInterface(type);
    }

    public boolean isInputStreamClass(String valueType) {
        return INPUT_STREAM_CLASS_TYPE.equals(valueType);
    }

    public boolean isSet(String type) {
        return isSetSubType(type) || isSetInterface(type);
    }

    public boolean isQueue(String type) {
        return isQueueSubType(type) || isQueueInterface(type);
    }

    public boolean isMap(String type) {
        return isMapSubType(type) || isMapInterface(type);
    }

    /**
     * Exact names only: the two Apache Commons pair types and Map.Entry in its binary '$' form.
     */
    public boolean isPairType(String type){
        return APACHE_COMMON_IMMUTABLE_PAIR_TYPE.equals(type) ||
            APACHE_COMMONS_PAIR_TYPE.equals(type) ||
            MAP_ENTRY_CLASS_TYPE.equals(type);
    }

    /**
     * The null-returning form for callers that treat an unknown class as "not a match".
     */
    private Class<?> safeLoadClass(String className) {
        try {
            return loadClass(className);
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * Resolution goes through the loader of the current ExecutionContextHolder context, so which
     * names load depends on that context. The checked ClassNotFoundException is rethrown as an
     * unchecked IllegalStateException that keeps the cause.
     */
    public Class<?> loadClass(String className) {
        try {
            return ExecutionContextHolder.get().getClassLoader().loadWithoutInitialize(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(CLASS_NOT_FOUND_ERR_MSG + className, e);
        }
    }

    /**
     * Two non-blank names must match exactly as strings. Otherwise each side must be blank or made
     * only of java.lang.Object, so ("", "java.lang.Object") gives true and (null,
     * "java.lang.String") gives false.
     */
    public boolean isSameGenericType(String type1, String type2) {
        if (StringUtils.isNotBlank(type1) && StringUtils.isNotBlank(type2)) {
            return type1.equals(type2);
        }
        return isBlankOrObjectTypes(type1) && isBlankOrObjectTypes(type2);
    }

    private boolean isBlankOrObjectTypes(String type) {
        if (StringUtils.isBlank(type)) {
            return true;
        }
        // a single type needs no generics parsing
        if (!type.contains(",")) {
            return type.equals(OBJECT_CLASS);
        }
        // With a comma present, every argument ClassUtil.extractFullGenerics yields must be
        // exactly java.lang.Object.
        List<String> generics = ClassUtil.extractFullGenerics(type);
        return generics.stream().allMatch(genericArg -> OBJECT_CLASS.equals(genericArg));
    }

    public boolean isInLangJavaPackage(String type){
        // The regex is matched against the whole string; a null type throws NullPointerException.
        return type.matches(JAVA_LANG_PACKAGE_REGEX);
    }

    public String toPresentableFormat(String type) {
        if (type == null){
            return null;
        } 
        String resultType = type;
        List<String> allClasses = new ArrayList<>();
        // Gathers the outer class and every class in its generic part, then swaps each full name
        // for ClassUtil.extractClassName's result for it.
        ImmutablePair<String, String> typePair = ClassUtil.extractClassAndGeneric(type);
        allClasses.add(typePair.left);
        allClasses.addAll(ClassUtil.extractGenericsClasses(typePair.right));
        List<ImmutablePair<String, String>> shortClassVersions = allClasses.stream()
            .map(p -> new ImmutablePair<String, String>(p, ClassUtil.extractClassName(p))).toList();
        for (ImmutablePair<String, String> pair : shortClassVersions) {
            // String.replace changes every occurrence in the whole text, so a class repeated in
            // the generics is shortened everywhere at once.
            resultType = resultType.replace(pair.left, pair.right);
        }
        return resultType;
    }

    /**
     * Builds an empty container for the value's type and returns it. A no-argument constructor is
     * tried first; otherwise a default implementation is chosen from the type's family.
     */
    public Object constructContainer(Value v) {
        // try to create first using default constructors
        if (RealMethodCallerUtil.hasDefaultConstructor(v.getValueType())) {
            return RealMethodCallerUtil.callRealConstructor(v.getValueType(), new ArrayList<>(), null);
        }
        // otherwise use default container type
        String defaultTypeClassName;
        // The first family test that succeeds picks the implementation, in the order Set, Map,
        // Queue, so a Set type gets "java.util.HashSet" and a Map type "java.util.HashMap".
        // Anything else falls back to "java.util.ArrayList".
        if (ClassUtil.isSecondClassInheritsFromFirstOrSame(TypeUtil.SET_CLASS_TYPE, v.getValueType()) ) {
            defaultTypeClassName = getDefaultImplementation(TypeUtil.SET_CLASS_TYPE);
        } else if (ClassUtil.isSecondClassInheritsFromFirstOrSame(TypeUtil.MAP_CLASS_TYPE, v.getValueType()) ) {
            defaultTypeClassName = getDefaultImplementation(TypeUtil.MAP_CLASS_TYPE);
        } else if (ClassUtil.isSecondClassInheritsFromFirstOrSame(TypeUtil.QUEUE_CLASS_TYPE, v.getValueType()) ) {
            defaultTypeClassName = getDefaultImplementation(TypeUtil.QUEUE_CLASS_TYPE);
        } else {
            defaultTypeClassName = getDefaultImplementation(TypeUtil.LIST_CLASS_TYPE);
        }
        // The default implementation is built with an empty argument list and a null third
        // argument, the same call used for the default-constructor path.
        return RealMethodCallerUtil.callRealConstructor(defaultTypeClassName, new ArrayList<>(), null);
    }

    /**
     * Unlike loadClass, this logs a missing class and gives null instead of throwing; it also
     * gives null for null or empty input.
     */
    public static Class<?> getClassByValueType(String valueType) {
        if (StringUtils.isEmpty(valueType)) {
            return null;
        }

        // Primitive and primitive-array classes are returned directly because a class loader
        // cannot load them by name.
        return switch (valueType) {
            // primitives
            case "byte" -> byte.class;
            case "char" -> char.class;
            case "boolean" -> boolean.class;
            case "int" -> int.class;
            case "long" -> long.class;
            case "short" -> short.class;
            case "float" -> float.class;
            case "double" -> double.class;

            // primitive arrays
            case "byte[]" -> byte[].class;
            case "char[]" -> char[].class;
            case "boolean[]" -> boolean[].class;
            case "int[]" -> int[].class;
            case "long[]" -> long[].class;
            case "short[]" -> short[].class;
            case "float[]" -> float[].class;
            case "double[]" -> double[].class;

            default -> {
                try {
                    // Removes one "[]" and loads the component type, then Class.arrayType gives
                    // the matching array class, so "java.lang.String[]" gives String[].class.
                    if (valueType.endsWith("[]")) {
                        String componentType = valueType.substring(0, valueType.length() - 2);
                        // Uses the loader's plain loadClass here, not loadWithoutInitialize as the
                        // loadClass method above does.
                        Class<?> compClass = ExecutionContextHolder.get().getClassLoader().loadClass(componentType);
                        yield compClass.arrayType();
                    }
                    yield ExecutionContextHolder.get().getClassLoader().loadClass(valueType);
                } catch (ClassNotFoundException e) {
                    log.warn("Could not find class {} - {}", valueType, e.getMessage());
                    yield null;
                }
            }
        };
    }
}
