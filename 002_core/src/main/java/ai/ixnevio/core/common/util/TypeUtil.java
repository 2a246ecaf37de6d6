/*
 * Answers questions about Java types that are given as name strings, such as "int",
 * "java.lang.Integer" or "java.util.List", for code that needs to classify, parse or default
 * values by type. Static checks compare the string against fixed name tables built from the
 * constants below. Instance checks load the named class through the injected class loader and test
 * assignability against a reference class or interface. Failed loads surface as
 * IllegalStateException from loadClass, and most callers either catch it or go through
 * safeLoadClass, which yields null. Helpers also turn string values into typed objects, give
 * default values and default implementations, and shorten qualified names for display.
 */
package ai.ixnevio.core.common.util;

import ai.ixnevio.core.smt.z3.expression.ReflectionValueFiller;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class TypeUtil {
    public static final String JAVA_PACKAGE = "java.";
    public static final String JAVA_LANG_PACKAGE_REGEX = "^java\\.lang\\.\\w+$";
    public static final String JAVA_LANG_EXCEPTION = "java.lang.Exception";
    public static final String JAVA_LANG_THROWABLE = "java.lang.Throwable";
    public static final String COLLECTION_CLASS_TYPE = "java.util.Collection";
    public static final String CLASS_TYPE = "java.lang.Class";
    public static final String JAVA_UTIL_COLLECTORS = "java.util.stream.Collectors";
    public static final String JAVA_UTIL_COLLECTIONS = "java.util.Collections";
    public static final String JAVA_LANG_MATH = "java.lang.Math";
    public static final String JAVA_UTIL_ARRAYS = "java.util.Arrays";
    public static final String INPUT_STREAM_CLASS_TYPE = "java.io.InputStream";
    public static final String LIST_CLASS_TYPE = "java.util.List";
    public static final String DEFAULT_LIST_CLASS_TYPE = "java.util.ArrayList";
    public static final String IMMUTABLE_LIST_CLASS_TYPE = "com.google.common.collect.ImmutableList";
    public static final String IMMUTABLE_MAP_CLASS_TYPE = "com.google.common.collect.ImmutableMap";
    public static final String SET_CLASS_TYPE = "java.util.Set";
    public static final String DEFAULT_SET_CLASS_TYPE = "java.util.HashSet";
    public static final String TREE_SET_CLASS_TYPE = "java.util.TreeSet";
    public static final String QUEUE_CLASS_TYPE = "java.util.Queue";
    public static final String STACK_CLASS_TYPE = "java.util.Stack";
    public static final String PRIORITY_QUEUE_CLASS_TYPE = "java.util.PriorityQueue";
    public static final String DEFAULT_QUEUE_CLASS_TYPE = "java.util.ArrayDeque";
    public static final String BLOCKING_QUEUE_CLASS_TYPE = "java.util.concurrent.BlockingQueue";
    public static final String DEFAULT_BLOCKING_QUEUE_CLASS_TYPE = "java.util.concurrent.LinkedBlockingQueue";
    public static final String MAP_CLASS_TYPE = "java.util.Map";
    public static final String DEFAULT_MAP_CLASS_TYPE = "java.util.HashMap";
    /**
     * Uses the binary name with '$' because Class.forName needs that form for nested types, so
     * this string can be both loaded and compared by name.
     */
    public static final String MAP_ENTRY_CLASS_TYPE = "java.util.Map$Entry";
    public static final String CONCURRENT_MAP_CLASS_TYPE = "java.util.concurrent.ConcurrentMap";
    public static final String DEFAULT_CONCURRENT_MAP_CLASS_TYPE = "java.util.concurrent.ConcurrentHashMap";
    public static final String ENUM_SET_CLASS_TYPE = "java.util.EnumSet";
    public static final String STRING_CLASS_TYPE = "java.lang.String";
    public static final String OBJECTS_CLASS_TYPE = "java.util.Objects";
    public static final String GOOGLE_PRECONDITIONS_CLASS_TYPE = "com.google.common.base.Preconditions";
    public static final String BITCOINJ_PRECONDITIONS_CLASS_TYPE = "org.bitcoinj.base.internal.Preconditions";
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
    private static final String SHORT_CLASS_TYPE = "java.lang.Short";
    private static final String BYTE_CLASS_TYPE = "java.lang.Byte";
    private static final String CHARACTER_CLASS_TYPE = "java.lang.Character";
    private static final String BOOLEAN_CLASS_TYPE = "java.lang.Boolean";
    private static final String APACHE_COMMON_IMMUTABLE_PAIR_TYPE = "org.apache.commons.lang3.tuple.ImmutablePair";
    public static final String OBJECT_CLASS = "java.lang.Object";
    public static final String BIGDECIMAL_CLASS = "java.math.BigDecimal";
    public static final String BIGINTEGER_CLASS = "java.math.BigInteger";
    public static final String BOOLEAN_TYPE = "boolean";
    public static final String BYTE_TYPE = "byte";
    public static final String CHAR_TYPE = "char";
    public static final String SHORT_TYPE = "short";
    public static final String INTEGER_TYPE = "int";
    public static final String LONG_TYPE = "long";
    public static final String FLOAT_TYPE = "float";
    public static final String DOUBLE_TYPE = "double";

    /**
     * Declared as Object but holds a String, so equals comparisons with a type string "void"
     * succeed in isVoid and isCollection.
     */
    public static final Object VOID_RETURN = "void";
    /**
     * Holds the six numeric primitives only; boolean and char are added separately in
     * primitiveTypes, so isNumber is false for both.
     */
    private static final String[] numberPrimitiveTypes = new String[]{BYTE_TYPE, SHORT_TYPE, INTEGER_TYPE, LONG_TYPE, FLOAT_TYPE, DOUBLE_TYPE};
    private static final String[] javaMathObjectTypes = new String[]{BIGDECIMAL_CLASS, BIGINTEGER_CLASS};
    private static final String[] numberObjectTypes = new String[]{INTEGER_CLASS_TYPE, LONG_CLASS_TYPE, DOUBLE_CLASS_TYPE, FLOAT_CLASS_TYPE, SHORT_CLASS_TYPE, BYTE_CLASS_TYPE, NUMBER_CLASS_TYPE};
    /**
     * These combined tables must stay below the arrays they join, because static fields initialize
     * in textual order and an earlier reference would see a null array.
     */
    private static final String[] numberMathTypes = (String[]) ArrayUtils.addAll(numberObjectTypes, javaMathObjectTypes);
    private static final String[] numberTypes = (String[]) ArrayUtils.addAll(numberPrimitiveTypes, numberMathTypes);
    private static final String[] primitiveTypes = (String[]) ArrayUtils.addAll(numberPrimitiveTypes, new String[]{BOOLEAN_TYPE, CHAR_TYPE});
    /**
     * Holds the boxed numeric types, Number, BigDecimal, BigInteger, Boolean, Character and
     * String, with no primitive names.
     */
    private static final String[] basicTypesWithoutPrimitives = (String[]) ArrayUtils.addAll(numberMathTypes, new String[]{BOOLEAN_CLASS_TYPE, CHARACTER_CLASS_TYPE, STRING_CLASS_TYPE});
    /**
     * Union of all primitives and basicTypesWithoutPrimitives; many instance checks skip class
     * loading for any name found here.
     */
    private static final String[] basicTypes = (String[]) ArrayUtils.addAll(primitiveTypes, basicTypesWithoutPrimitives);
    private static final String[] booleanTypes = new String[]{BOOLEAN_TYPE, BOOLEAN_CLASS_TYPE};
    private static final String CLASS_NOT_FOUND_ERR_MSG = "Class not found: ";

    public static final String ARRAY_NOTATION = "[]";

    /**
     * Every instance check and cast to a non-basic type resolves class names through this loader,
     * so the answers depend on which classes it can see.
     */
    private final ClassLoader classLoader;

    public TypeUtil(final ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public static boolean isBasicType(String type) {
        // Exact string match, so a null, a generic form such as "java.util.List<String>" or an
        // array name never counts as basic.
        return Arrays.asList(basicTypes).contains(type);
    }

    public static boolean isJavaMathType(String type) {
        return Arrays.asList(javaMathObjectTypes).contains(type);
    }

    public static boolean isArrayBasicType(String type) {
        // Builds the array names on each call and matches one dimension only: "int[]" and
        // "java.lang.String[]" are true, while "int[][]" is false.
        return Arrays.stream(TypeUtil.basicTypes).map(basicType -> basicType + "[]").toList().contains(type);
    }

    public boolean isArrayEnumType(String type) {
        // Cuts at the first "[]", so every dimension is stripped: "Color[][]" is checked as
        // "Color".
        int index = type.indexOf("[]");
        if (index == -1) {
            return false;
        }
        String baseType = type.substring(0, index);
        return isEnum(baseType);
    }


    public static boolean isBasicObjectType(String type) {
        return Arrays.asList(basicTypesWithoutPrimitives).contains(type);
    }

    public static boolean isArrayBasicPrimitiveType(String type) {
        return Arrays.stream(TypeUtil.primitiveTypes).map(basicType -> basicType + "[]").toList().contains(type);
    }

    public static boolean isBasicPrimitiveType(String type) {
        return Arrays.asList(primitiveTypes).contains(type);
    }

    public static boolean isArray(String type) {
        return type != null && type.endsWith(ARRAY_NOTATION);
    }

    /* Removes one dimension of arrays ('[]')*/
    public static String arrayType(String type) {
        // Example: "int[][]" becomes "int[]", and "int" or null come back unchanged.
        if (type != null && type.endsWith(ARRAY_NOTATION)) {
            return type.substring(0, type.length() - ARRAY_NOTATION.length());
        }
        return type;
    }

    public static boolean isBooleanType(String type) {
        return Arrays.asList(booleanTypes).contains(type);
    }

    public static boolean isNumber(String type) {
        return Arrays.asList(numberTypes).contains(type);
    }

    public static boolean isNumberObjectTypes(String type) {
        return Arrays.asList(numberObjectTypes).contains(type);
    }

    /**
     * Float, Float, double and Double values all come back as BigDecimal, not as Float or Double,
     * so callers get the exact decimal text, e.g. "0.1" stays 0.1. A malformed number, an
     * unloadable class name or a class a String cannot be cast to yields null rather than an
     * exception.
     */
    public Object cast(String value, String type) {
        // A null type is not covered: switching on a null string throws NullPointerException,
        // which the catch below does not handle.
        try {
            return switch (type) {
                // parseBoolean is lenient, so any text other than "true", ignoring case, gives
                // false instead of failing.
                case BOOLEAN_TYPE, BOOLEAN_CLASS_TYPE -> Boolean.parseBoolean(value);
                case BYTE_TYPE, BYTE_CLASS_TYPE -> Byte.parseByte(value);
                // Only the first character is kept, so "abc" yields 'a', and an empty string
                // yields null.
                case CHAR_TYPE, CHARACTER_CLASS_TYPE -> value.isEmpty() ? null : value.charAt(0);
                case SHORT_TYPE, SHORT_CLASS_TYPE -> Short.parseShort(value);
                // Out-of-range text such as "3000000000" throws NumberFormatException here and so
                // returns null; byte, short and long behave the same way at their own limits.
                case INTEGER_TYPE, INTEGER_CLASS_TYPE -> Integer.parseInt(value);
                case LONG_TYPE, LONG_CLASS_TYPE -> Long.parseLong(value);
                case FLOAT_TYPE, FLOAT_CLASS_TYPE, DOUBLE_TYPE, DOUBLE_CLASS_TYPE, BIGDECIMAL_CLASS -> new BigDecimal(value);
                case BIGINTEGER_CLASS -> new BigInteger(value);
                // Any other type is loaded through the class loader and the string itself is cast
                // to it. A class name the loader cannot find raises IllegalStateException, and a
                // class that is not a supertype of String raises ClassCastException; the catch
                // below turns both into null.
                default -> loadClass(type).cast(value);
            };
        } catch (NumberFormatException | IllegalStateException | ClassCastException e) {
            return null;
        }
    }

    public static boolean isPrimitiveInt(String type) {
        return TypeUtil.INTEGER_TYPE.equals(type);
    }

    public static boolean isInt(String type) {
        // Objects.equals keeps this check null-safe, so a null type gives false; the other
        // Objects.equals checks below share this.
        return isPrimitiveInt(type) || Objects.equals(type, INTEGER_CLASS_TYPE);
    }

    public static boolean isChar(String type) {
        return TypeUtil.CHAR_TYPE.equals(type) || Objects.equals(type, CHARACTER_CLASS_TYPE);
    }

    public static boolean isPrimitiveByte(String type) {
        return TypeUtil.BYTE_TYPE.equals(type);
    }

    public static boolean isByte(String type) {
        return isPrimitiveByte(type) || Objects.equals(type, BYTE_CLASS_TYPE);
    }

    public static boolean isPrimitiveLong(String type) {
        return TypeUtil.LONG_TYPE.equals(type);
    }

    public static boolean isLong(String type) {
        return isPrimitiveLong(type) || Objects.equals(type, LONG_CLASS_TYPE);
    }

    public static boolean isPrimitiveShort(String type) {
        return TypeUtil.SHORT_TYPE.equals(type);
    }

    public static boolean isShort(String type) {
        return isPrimitiveShort(type) || Objects.equals(type, SHORT_CLASS_TYPE);
    }

    public static boolean isPrimitiveDouble(String type) {
        return TypeUtil.DOUBLE_TYPE.equals(type);
    }

    public static boolean isDouble(String type) {
        return isPrimitiveDouble(type) || Objects.equals(type, DOUBLE_CLASS_TYPE);
    }

    public static boolean isBigDecimal(String type) {
        return Objects.equals(type, BIGDECIMAL_CLASS);
    }

    public static boolean isBigInteger(String type) {
        return Objects.equals(type, BIGINTEGER_CLASS);
    }

    public static boolean isPrimitiveFloat(String type) {
        return TypeUtil.FLOAT_TYPE.equals(type);
    }

    public static boolean isFloat(String type) {
        return isPrimitiveFloat(type) || Objects.equals(type, FLOAT_CLASS_TYPE);
    }

    public static boolean isFloatingPoint(String type) {
        // True for float, Float, double, Double and BigDecimal; BigInteger is not included.
        return isFloat(type) || isDouble(type) || isBigDecimal(type);
    }

    public static boolean isString(String type) {
        return Objects.equals(type, STRING_CLASS_TYPE);
    }

    public static boolean isCharSequence(String type) {
        return Objects.equals(type, CHAR_SEQUENCE_CLASS_TYPE);
    }

    public static boolean isObjects(String type) {
        return Objects.equals(type, OBJECTS_CLASS_TYPE);
    }

    public static boolean isPreconditions(String type) {
        return Objects.equals(type, GOOGLE_PRECONDITIONS_CLASS_TYPE) || Objects.equals(type, BITCOINJ_PRECONDITIONS_CLASS_TYPE);
    }

    public static boolean isIterator(String type) {
        return Objects.equals(type, ITERATOR_CLASS_TYPE);
    }

    public static boolean isStream(String type) {
        return Objects.equals(type, STREAM_CLASS_TYPE);
    }

    public static boolean isOptional(String type) {
        return Objects.equals(type, OPTIONAL_CLASS_TYPE);
    }

    public static boolean isMapEntry(String type) {
        return Objects.equals(type, MAP_ENTRY_CLASS_TYPE);
    }

    public static boolean isClassType(String type) {
        return Objects.equals(type, TypeUtil.CLASS_TYPE);
    }

    public static boolean isObjectClass(String type) {
        return Objects.equals(type, OBJECT_CLASS);
    }

    public static boolean isEnumClassType(String type) {
        return Objects.equals(type, ENUM_CLASS_TYPE);
    }

    public static boolean isStringBuilder(String type) {
        return Objects.equals(type, STRING_BUILDER_CLASS_TYPE);
    }

    public static String extractTypeName(String text) {
        if (StringUtils.isNotBlank(text)) {
            // Splits on single spaces and passes only the last token to
            // ClassUtil.extractClassName, so a text such as "final java.util.List" is reduced to
            // the token "java.util.List" first; blank or null text gives an empty string.
            String[] fields = text.split(" ");
            return ClassUtil.extractClassName(fields[fields.length - 1]);
        }
        return StringUtils.EMPTY;
    }

    public static boolean isVoid(String type) {
        return Objects.equals(type, VOID_RETURN);
    }

    public static Object defaultValue(String type) {
        // A null type returns null before the switch, which would otherwise throw
        // NullPointerException on a null string.
        if (type == null) {
            return null;
        }

        return switch (type) {
            // short, Short and Number all receive an Integer 0 here, not a Short, so callers that
            // need the exact box type must convert.
            case INTEGER_TYPE, INTEGER_CLASS_TYPE, SHORT_TYPE, SHORT_CLASS_TYPE, NUMBER_CLASS_TYPE -> 0;
            case LONG_TYPE, LONG_CLASS_TYPE -> 0L;
            case BYTE_TYPE, BYTE_CLASS_TYPE -> (byte) 0;
            // char and Character default to 'A' here, unlike defaultValueOfJavaInitialization
            // below.
            case CHAR_TYPE, CHARACTER_CLASS_TYPE -> 'A';
            case FLOAT_TYPE, FLOAT_CLASS_TYPE -> 0.0F;
            case DOUBLE_TYPE, DOUBLE_CLASS_TYPE -> 0.0D;
            case BOOLEAN_TYPE, BOOLEAN_CLASS_TYPE -> false;
            case BIGDECIMAL_CLASS -> BigDecimal.ZERO;
            case BIGINTEGER_CLASS -> BigInteger.ZERO;
            default -> null;
        };
    }

    public static Object defaultValueOfJavaInitialization(String type) {
        // Only primitive names get a value; wrapper and object types fall to null, which matches a
        // field that Java leaves unassigned. The type must not be null, since the switch would
        // throw.
        return switch (type) {
            // char maps to the Integer 0 rather than a Character, because it shares this case with
            // int and short.
            case INTEGER_TYPE, SHORT_TYPE, CHAR_TYPE -> 0;
            case LONG_TYPE -> 0L;
            case BYTE_TYPE -> (byte) 0;
            case FLOAT_TYPE -> 0.0F;
            case DOUBLE_TYPE -> 0.0D;
            case BOOLEAN_TYPE -> false;
            default -> null;
        };
    }

    public static String getDefaultImplementation(String type) {
        // Maps an abstract collection or map name to a concrete class name to instantiate; names
        // not listed here, including concrete classes such as TreeSet, give null. The type must
        // not be null.
        return switch (type) {
            case LIST_CLASS_TYPE, COLLECTION_CLASS_TYPE -> DEFAULT_LIST_CLASS_TYPE;
            case SET_CLASS_TYPE -> DEFAULT_SET_CLASS_TYPE;
            case QUEUE_CLASS_TYPE -> DEFAULT_QUEUE_CLASS_TYPE;
            case BLOCKING_QUEUE_CLASS_TYPE -> DEFAULT_BLOCKING_QUEUE_CLASS_TYPE;
            case MAP_CLASS_TYPE -> DEFAULT_MAP_CLASS_TYPE;
            case CONCURRENT_MAP_CLASS_TYPE -> DEFAULT_CONCURRENT_MAP_CLASS_TYPE;
            // EnumSet maps to itself because it has no separate default class here.
            case ENUM_SET_CLASS_TYPE -> ENUM_SET_CLASS_TYPE;
            default -> null;
        };
    }

    public boolean isCollection(String type) {
        return isCollection(type, true);
    }

    public boolean isCollection(String type, boolean checkDefaultConstructor) {
        // Null, basic, array and "void" names are rejected without touching the class loader.
        if (type != null && !isBasicType(type) && !isArray(type) && !VOID_RETURN.equals(type)) {
            try {
                // loadClass throws IllegalStateException for an unknown name, and the catch below
                // turns that into false.
                Class<?> typeClass = loadClass(type);
                // Collection and Map are loaded safely, and any that the loader cannot see is
                // dropped, so the check proceeds with whichever interfaces remain.
                final List<Class<?>> interfaces = Stream.of(safeLoadClass(COLLECTION_CLASS_TYPE), safeLoadClass(MAP_CLASS_TYPE)).filter(Objects::nonNull).toList();

                // The type must extend Collection or Map. After that, a default implementation
                // alone is enough; otherwise the type passes only when checkDefaultConstructor is
                // false or ReflectionValueFiller reports a no-arg constructor. Example:
                // "java.util.List" passes through its ArrayList default, while
                // "java.util.ArrayList" reaches the constructor check.
                return (interfaces.stream().anyMatch(collection -> isSecondClassInheritsFromFirst(collection, typeClass))
                        && (getDefaultImplementation(type) != null
                        || (!checkDefaultConstructor || new ReflectionValueFiller(classLoader).hasNoArgConstructor(type))));
            } catch (IllegalStateException e) {
                return false;
            }
        }
        return false;
    }

    public boolean isInputStream(String type) {
        if (type != null && !isBasicType(type) && !isArray(type)) {
            // Both classes are loaded safely, so an unknown or generic type name loads as null and
            // the check below returns false.
            final Class<?> inputStream = safeLoadClass(TypeUtil.INPUT_STREAM_CLASS_TYPE);
            return isSecondClassInheritsFromFirst(inputStream, safeLoadClass(type));
        }
        return false;
    }

    public boolean isIteratorType(String type) {
        if (type != null && !isBasicType(type) && !isArray(type)) {
            final Class<?> iteratorInterface = safeLoadClass(ITERATOR_CLASS_TYPE);
            return isSecondClassInheritsFromFirst(iteratorInterface, safeLoadClass(type));
        }
        return false;
    }

    public boolean isEnum(String type) {
        if (type != null && !isBasicType(type) && !isArray(type)) {
            // Class.isEnum is true only for the enum class itself, so the anonymous class of an
            // enum constant with a body is not reported as an enum.
            Class<?> typeClass = safeLoadClass(type);
            return typeClass != null && typeClass.isEnum();
        }
        return false;
    }

    public boolean isListSubType(String type) {
        if (type != null && !isBasicType(type) && !isArray(type)) {
            // isAssignableFrom is reflexive, so "java.util.List" itself counts as a subtype
            // whenever the loader can load it.
            final Class<?> listInterface = safeLoadClass(LIST_CLASS_TYPE);
            return isSecondClassInheritsFromFirst(listInterface, safeLoadClass(type));
        }
        return false;
    }

    public boolean isSetSubType(String type) {
        if (type != null && !isBasicType(type) && !isArray(type)) {
            final Class<?> setInterface = safeLoadClass(SET_CLASS_TYPE);
            return isSecondClassInheritsFromFirst(setInterface, safeLoadClass(type));
        }
        return false;
    }

    public boolean isQueueSubType(String type) {
        if (type != null && !isBasicType(type) && !isArray(type)) {
            final Class<?> queueInterface = safeLoadClass(QUEUE_CLASS_TYPE);
            return isSecondClassInheritsFromFirst(queueInterface, safeLoadClass(type));
        }
        return false;
    }

    public boolean isStack(String type) {
        if (type != null && !isBasicType(type) && !isArray(type)) {
            // Stack is a class, so this is true for java.util.Stack and its subclasses only.
            final Class<?> stackInterface = safeLoadClass(STACK_CLASS_TYPE);
            return isSecondClassInheritsFromFirst(stackInterface, safeLoadClass(type));
        }
        return false;
    }

    public boolean isPriorityQueueSubType(String type) {
        if (type != null && !isBasicType(type) && !isArray(type)) {
            final Class<?> priorityQueueInterface = safeLoadClass(PRIORITY_QUEUE_CLASS_TYPE);
            return isSecondClassInheritsFromFirst(priorityQueueInterface, safeLoadClass(type));
        }
        return false;
    }

    public boolean isMapSubType(String type) {
        if (type != null && !isBasicType(type) && !isArray(type)) {
            // Unlike the checks above, Map is loaded with loadClass, so a loader that cannot see
            // it throws IllegalStateException to the caller; isThrowable and isException do the
            // same for their base classes.
            final Class<?> mapInterface = loadClass(MAP_CLASS_TYPE);
            return isSecondClassInheritsFromFirst(mapInterface, safeLoadClass(type));
        }
        return false;
    }

    public boolean isThrowable(String type) {
        if (type != null && !isBasicType(type) && !isArray(type)) {
            final Class<?> throwableClass = loadClass(JAVA_LANG_THROWABLE);
            return isSecondClassInheritsFromFirst(throwableClass, safeLoadClass(type));
        }
        return false;
    }

    public boolean isException(String type) {
        if (type != null && !isBasicType(type) && !isArray(type)) {
            final Class<?> exceptionClass = loadClass(JAVA_LANG_EXCEPTION);
            return isSecondClassInheritsFromFirst(exceptionClass, safeLoadClass(type));
        }
        return false;
    }

    public boolean isCheckedException(String type) {
        // True for any loadable Throwable subtype that is neither a RuntimeException nor an Error.
        if (type != null && !isBasicType(type) && !isArray(type)) {
            final Class<?> exceptionClass = safeLoadClass(type);
            // Throwable and Exception themselves count as checked here, since each base is tested
            // with assignability and neither is a RuntimeException or Error.
            return isSecondClassInheritsFromFirst(loadClass(JAVA_LANG_THROWABLE), exceptionClass)
                    && !isSecondClassInheritsFromFirst(loadClass(JAVA_LANG_RUNTIME_EXCEPTION), exceptionClass)
                    && !isSecondClassInheritsFromFirst(loadClass("java.lang.Error"), exceptionClass);
        }
        return false;
    }

    public boolean isFunctionType(String type) {
        if (type != null && !isBasicType(type) && !isArray(type)) {
            final Class<?> functionalInterface = safeLoadClass(FUNCTION_CLASS_TYPE);
            return isSecondClassInheritsFromFirst(functionalInterface, safeLoadClass(type));
        }
        return false;
    }

    public static boolean isSecondClassInheritsFromFirst(final Class<?> maybeTheParentClass, final Class<?> maybeTheChildClass) {
        if (maybeTheParentClass != null && maybeTheChildClass != null) {
            // Example: (Collection, ArrayList) is true and (ArrayList, Collection) is false; the
            // same class on both sides is true, and a null on either side is false.
            return maybeTheParentClass.isAssignableFrom(maybeTheChildClass);
        }
        return false;
    }

    public static boolean isListInterface(String type) {
        return LIST_CLASS_TYPE.equals(type);
    }

    public static boolean isSetInterface(String type) {
        return SET_CLASS_TYPE.equals(type);
    }

    public static boolean isQueueInterface(String type) {
        return QUEUE_CLASS_TYPE.equals(type);
    }

    public static boolean isMapInterface(String type) {
        return MAP_CLASS_TYPE.equals(type);
    }

    public boolean isList(String type) {
        // The name check keeps "java.util.List" true even when the loader cannot load it, which
        // isListSubType alone would report as false; isSet, isQueue and isMap work the same way.
        return isListSubType(type) || isListInterface(type);
    }

    public static boolean isInputStreamClass(String type) {
        return INPUT_STREAM_CLASS_TYPE.equals(type);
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

    public static boolean isPairType(String type) {
        // A pure name match, so subclasses of either pair type are not recognized.
        return APACHE_COMMON_IMMUTABLE_PAIR_TYPE.equals(type) || MAP_ENTRY_CLASS_TYPE.equals(type);
    }

    private Class<?> safeLoadClass(String className) {
        try {
            // Turns the not-found IllegalStateException from loadClass into null, so callers can
            // pass the result straight to isSecondClassInheritsFromFirst.
            return loadClass(className);
        } catch (IllegalStateException e) {
            return null;
        }
    }

    public Class<?> loadClass(String className) {
        try {
            // initialize is false, so loading a class for a type check does not run its static
            // initializers.
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException e) {
            // The missing name is added to the message, and the ClassNotFoundException is kept as
            // the cause.
            throw new IllegalStateException(CLASS_NOT_FOUND_ERR_MSG + className, e);
        }
    }

    public static boolean isInLangJavaPackage(String find) {
        // The regex must match the whole name, and \w excludes dots, so "java.lang.String" matches
        // while "java.lang.reflect.Method" and "java.lang.String[]" do not. A null argument throws
        // NullPointerException.
        return find.matches(JAVA_LANG_PACKAGE_REGEX);
    }

    /**
     * @param type - a type that possible contains package names and let's convert them to simple names.
     * @return formatted string with java.util.List -> List types as an example
     */
    public static String toPresentableFormat(String type) {
        // A null type returns null before ClassUtil is called.
        if (type == null) {
            return null;
        }

        String formattedType = type;
        // let's extract only type related classes and convert into short names, so it is more readable
        final List<String> fullToSimplification = new ArrayList<>();

        // Collects the left element of the pair, then the classes that ClassUtil extracts from its
        // right element, as the full names to shorten.
        final ImmutablePair<String, String> simpleTypeToGenerics = ClassUtil.extractClassAndGeneric(type);
        fullToSimplification.add(simpleTypeToGenerics.getLeft());

        fullToSimplification.addAll(ClassUtil.extractGenericsClasses(simpleTypeToGenerics.getRight()));
        final List<ImmutablePair<String, String>> pairsOfFullTypesToSimplified = fullToSimplification.stream().map(full -> ImmutablePair.of(full, ClassUtil.extractClassName(full))).toList();
        for (ImmutablePair<String, String> pair : pairsOfFullTypesToSimplified) {
            // String.replace is a literal replacement of every occurrence, applied in the order
            // collected: the outer type first, then each generic argument.
            formattedType = formattedType.replace(pair.getLeft(), pair.getRight());
        }
        return formattedType;
    }
}
