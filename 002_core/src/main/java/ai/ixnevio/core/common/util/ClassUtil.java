/*
 * Helpers for type-name strings that carry generics, and for reflective checks on classes. The
 * static string helpers split generic text on '<', '>' and ',', shorten or keep each qualified
 * name, and rebuild the text. A pluggable ClassNameExtractor, defaulting to
 * DefaultClassNameExtractor, decides how a name is shortened. The instance methods resolve names
 * through the class loader given to the constructor. Where they call Class.forName they do not
 * initialize the class, and a class that is not found is logged as a warning and reported as null
 * or false.
 */
package ai.ixnevio.core.common.util;

import ai.ixnevio.core.extractor.input.value.ClassNameExtractor;
import ai.ixnevio.core.extractor.input.value.DefaultClassNameExtractor;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.asm.MethodInformation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassUtil {

    private static final Logger log = LoggerFactory.getLogger(ClassUtil.class);
    /**
     * Prefix for the warning logged when a lookup fails; the failing class name is appended to it.
     */
    public static final String MSG_FAIL_TO_LOAD_CLASS = "Fail to load class ";
    public static final String SUPER_KEYWORD = "super";
    public static final String HASH_CODE_METHOD_KEYWORD = "hashCode";
    public static final String EQUALS_METHOD_KEYWORD = "equals";
    /**
     * The extends and super words are removed, together with '?', when a bounded wildcard is
     * reduced to its bound class.
     */
    public static final String EXTENDS_KEYWORD = "extends";

    /**
     * Loader behind every class lookup made by the instance methods; the static getClassOrNull
     * takes its own loader instead.
     */
    private final ClassLoader classLoader;

    public ClassUtil(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Uses commons-lang3, so java.time.LocalTime gives LocalTime and the inner name
     * java.util.Map$Entry gives Map.Entry.
     */
    public static String extractClassName(String className) {
        return ClassUtils.getShortClassName(className);
    }

    /**
     * Keeps only the package part, so java.util.Map gives java.util.
     */
    public static String extractPackageName(String className) {
        return ClassUtils.getPackageCanonicalName(className);
    }

    /**
     * Compares package parts only: java.util.List and java.util.Map match, while java.util.List
     * and java.time.Duration do not.
     */
    public static boolean hasSamePackage(String type1, String type2) {
        return Objects.equals(extractPackageName(type1), extractPackageName(type2));
    }

    /**
     * Removes every bracket wherever it appears, so String[][] becomes String.
     */
    public static String removeArrayMark(String className) {
        return className
            .replace("[", "")
            .replace("]", "");
    }

    /**
     * Converts binary inner-class names such as Outer$Inner to the source form Outer.Inner; null
     * is returned as null.
     */
    public static String changeInnerClassMark(String className) {
        return className != null ? className
            .replace("$", ".") : null;
    }

    public static String typeToString(String type, String typeGenerics) {
        return typeToString(type, typeGenerics, new DefaultClassNameExtractor());
    }

    /**
     * The base type is shortened by the extractor, and blank generics return it alone. If the
     * shortened base ends in [], that pair is moved after the generic part, so a base of List[]
     * with generic String gives List<String>[].
     */
    public static String typeToString(String type, String typeGenerics, ClassNameExtractor classNameExtractor) {
        String baseType = classNameExtractor.extractClassName(type);
        if (StringUtils.isBlank(typeGenerics)) {
            return baseType;
        }
        String extractedGenerics = extractGenericsFromString(typeGenerics, false, classNameExtractor);

        String arrayBrackets = extractArrayBrackets(baseType);
        String finalBaseClassName = getFinalClassName(baseType, arrayBrackets);

        // A generic part that shortens to exactly Enum is dropped, so no angle brackets are
        // emitted for it.
        if ("Enum".equals(extractedGenerics)) {
            return finalBaseClassName + arrayBrackets;
        } else {
            return finalBaseClassName + "<" + extractedGenerics + ">" + arrayBrackets;
        }
    }

    /**
     * Only one trailing pair is cut, from the last '[': int[][] with brackets "[]" gives int[].
     */
    public static String getFinalClassName(String baseType, String arrayBrackets) {
        if ("[]".equals(arrayBrackets) && baseType != null) {
            baseType = baseType.substring(0, baseType.lastIndexOf('['));
        }
        return baseType;
    }

    /**
     * Tests the suffix only, so any array depth reports a single "[]".
     */
    public static String extractArrayBrackets(String baseType) {
        return baseType != null && baseType.endsWith("[]") ? "[]" : "";
    }

    /**
     * Keeps names fully qualified and joins the top-level generics with bare commas. For example,
     * java.util.Map with "java.lang.String, java.lang.Integer" gives
     * java.util.Map<java.lang.String,java.lang.Integer>.
     */
    public static String fullTypeWithGenericsToString(String type, String genericsStr) {
        List<String> genericsList = extractFullGenerics(genericsStr);
        if (!genericsList.isEmpty()) {
            String baseType = type;
            String arrayBrackets = extractArrayBrackets(baseType);
            baseType = getFinalClassName(baseType, arrayBrackets);
            return baseType + "<" + String.join(",", genericsList) + ">" + arrayBrackets;
        }
        return type;
    }

    /**
     * Shortens both the outer type and every dotted word of each top-level generic, so
     * java.util.List with java.time.LocalTime gives List<LocalTime>.
     */
    public static String typeWithGenericsToString(String type, String typeGenerics) {
        List<String> typeGenericsList = extractFullGenerics(typeGenerics);
        if (!typeGenericsList.isEmpty()) {
            return extractClassName(type) + "<" + typeGenericsList.stream()
                .map(ClassUtil::extractShortGeneric)
                .collect(Collectors.joining(",")) + ">";
        } else {
            return extractClassName(type);
        }
    }

    /**
     * Shortens every fully qualified class name inside a single generic.
     * For example, AdditionalKey extends java.time.LocalTime
     * becomes AdditionalKey extends LocalTime
     *
     * @param singleGeneric a single generic, its words separated by spaces
     * @return extracted and shorten generic
     */
    private static String extractShortGeneric(String singleGeneric) {
        // Splits on single spaces and shortens only the words that contain a dot, so keywords such
        // as extends pass through unchanged.
        return Arrays.asList(singleGeneric.split(" ")).stream()
            .map(ele -> ele.contains(".") ? extractClassName(ele) : ele)
            .collect(Collectors.joining(" "));
    }

    /**
     * Splits a type string into its base class and the text between its first '<' and last '>'.
     * For example, java.util.Map<K, List<V>> gives (java.util.Map, "K, List<V>").
     */
    public static ImmutablePair<String, String> extractClassAndGeneric(String typeStr) {
        if ("?".equals(typeStr)) {
            return new ImmutablePair<>(Object.class.getName(), null);
        }
        if (typeStr != null) {
            String extendsTypeBound = "? extends ";
            String superTypeBound = "? super ";
            // The wildcard prefix is removed before splitting, so the bound class is treated as
            // the type itself.
            if (typeStr.startsWith(extendsTypeBound)) {
                // example: letsFly(? extends Number a, ? extends Number b)
                typeStr = typeStr.substring(extendsTypeBound.length());
            } else if (typeStr.startsWith(superTypeBound)) {
                // example: copy(? super Number src, ? super Number dst)
                typeStr = typeStr.substring(superTypeBound.length());
            }
        }
        if (typeStr != null && typeStr.contains("<") && typeStr.contains(">")) {
            String baseClass = typeStr.substring(0, typeStr.indexOf("<"));
            // The array suffix follows the closing bracket, so it is re-attached to the base:
            // List<String>[] gives (List[], String).
            if (typeStr.endsWith("[]")) {
                baseClass = baseClass.concat("[]");
            }
            // Uses the last '>', so nested generics stay whole inside the second element.
            return new ImmutablePair<>(baseClass, typeStr.substring(typeStr.indexOf("<") + 1, typeStr.lastIndexOf(">")));
        } else {
            // Text without both brackets, including null, is returned unchanged with a null
            // generic.
            return new ImmutablePair<>(typeStr, null);
        }
    }

    /**
     * Replaces '?' with Object only when the text has exactly one '>'. So List<?> becomes
     * List<Object>, while Map<String, List<?>> is left as is.
     */
    public static String replaceWildcardWithObjectForNonNestedCase(String genericStr) {
        if (StringUtils.isNotBlank(genericStr) && StringUtils.contains(genericStr, "?")) {
            int angleBracketCount = 0;
            for (char ch : genericStr.toCharArray()) {
                if (ch == '>') {
                    angleBracketCount += 1;
                }
            }
            if (angleBracketCount == 1) { // Non-nested case
                genericStr = genericStr.replace("?", "Object");
            }
        }
        return genericStr;
    }

    /**
     * Returns the type-parameter text of a declaration that starts with '<', after cutting it at
     * the first " extends" or " implements". For example, "<K, V> implements Cache<K, V>" gives
     * "K, V". Text that does not start with '<' gives null. The input must be non-null, because it
     * is trimmed first.
     */
    public static String extractGenericFromClassDeclaration(String symbolClass) {
        String classSig = symbolClass.trim();
        if (classSig.contains(" extends")) {
            classSig = classSig.substring(0, classSig.indexOf(" extends"));
        }
        if (classSig.contains(" implements")) {
            classSig = classSig.substring(0, classSig.indexOf(" implements"));
        }
        if (classSig.startsWith("<") && classSig.contains(">")) {
            return classSig.substring(classSig.indexOf("<") + 1, classSig.lastIndexOf(">"));
        }
        return null;
    }

    public Class<?> getClass(String className) {
        // Blank names, and names that isVoidOrPrimitiveType accepts, return null without any
        // lookup.
        if (StringUtils.isBlank(className) || isVoidOrPrimitiveType(className)) {
            return null;
        }

        try {
            // Passing false loads the class without running its static initializers.
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException e) {
            log.warn(MSG_FAIL_TO_LOAD_CLASS + className);
            return null;
        }
    }

    /**
     * Uses ClassLoader.loadClass, with no blank or primitive check and no logging; the loader must
     * be non-null.
     */
    public static Class<?> getClassOrNull(String className, ClassLoader classLoader) {
        try {
            return classLoader.loadClass(className);
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    public static boolean isVoidOrPrimitiveType(String typeName) {
        // Besides void and basic primitives, this is also true for array names and for the bare
        // wildcard, so getClass skips those as well.
        return TypeUtil.isVoid(typeName) || TypeUtil.isBasicPrimitiveType(typeName) || TypeUtil.isArray(typeName) || "?".equals(typeName);
    }

    /**
     * Splits generic text into its top-level parts: null gives an empty list, and
     * "java.lang.String, java.lang.Integer" gives two trimmed entries.
     */
    public static List<String> extractFullGenerics(String genericsStr) {
        if (genericsStr == null) {
            return List.of();
        }
        // When a '<' comes before the first comma, the whole text is kept as a single entry, so
        // Map<K,V> is not split at its inner comma.
        if (genericsStr.contains("<") && genericsStr.contains(",") && genericsStr.indexOf("<") < genericsStr.indexOf(",")) {
            return List.of(genericsStr);
        }
        return Arrays.stream(genericsStr.split(","))
            .map(String::trim)
            .toList();
    }

    /**
     * Flattens generic text into every class name it mentions and drops the nesting. For example,
     * Map<? extends Number, List<String>> gives Map, Number, List and String.
     */
    public static List<String> extractGenericsClasses(String genericsStr) {
        if (genericsStr == null) {
            return List.of();
        }

        return Arrays
            .stream(genericsStr.split("[,<>]"))
            .filter(StringUtils::isNotBlank)
            .toList()
            .stream()
            .map(eachGeneric -> {
                String genericIn = eachGeneric.trim();
                // A bare wildcard is kept as "?"; a bounded one keeps only its bound class.
                if (genericIn.equals("?")) { return List.of("?"); }

                if (genericIn.startsWith("?")) {
                    return List.of(genericIn.replace("?", "")
                        .replace(EXTENDS_KEYWORD, "")
                        .replace(SUPER_KEYWORD, "")
                        .trim());
                }

                return List.of(genericIn);
            })
            .flatMap(List::stream)
            .filter(Objects::nonNull)
            .toList();
    }

    /**
     * True only when the loaded class declares type parameters: java.util.List gives true and
     * java.lang.String gives false. A name Class.forName cannot find, such as int, is logged and
     * gives false.
     */
    public boolean hasGeneric(String typeName) {
        try {
            Class<?> clazz = Class.forName(typeName, false, classLoader);
            return clazz.getTypeParameters().length > 0;
        } catch (ClassNotFoundException e) {
            log.warn(MSG_FAIL_TO_LOAD_CLASS + typeName);
            return false;
        }
    }

    /**
     * Collects the names of the public fields that are enum constants; a class that is not an enum
     * gives an empty array.
     */
    public String[] getEnumConstantNames(String typeName) {
        TypeUtil typeUtil = new TypeUtil(classLoader);
        Class<?> clazz = typeUtil.loadClass(typeName);
        return Arrays
            .stream(clazz.getFields())
            .filter(Field::isEnumConstant)
            .map(Field::getName)
            .toArray(String[]::new);
    }

    /**
     * Maps each enum constant's ordinal to its name, so enum {A, B} gives {0=A, 1=B}. A class that
     * is not an enum has no constant fields and gives an empty map.
     */
    public Map<Integer, String> getEnumConstantMap(String typeName) {
        TypeUtil typeUtil = new TypeUtil(classLoader);
        Class<?> clazz = typeUtil.loadClass(typeName);
        Map<Integer, String> enumConstants = new HashMap<>();
        for (Field field : clazz.getFields()) {
            if (field.isEnumConstant()) {
                // The raw Class cast lets Enum.valueOf accept a wildcard-typed class; the lookup
                // runs only for fields already known to be enum constants.
                Enum<?> enumValue = Enum.valueOf((Class) clazz, field.getName());
                enumConstants.put(enumValue.ordinal(), field.getName());
            }
        }
        return enumConstants;
    }

    public boolean isSecondClassInheritsFromFirstOrSame(String superQualifiedType, String childQualifiedType) {
        // If declared type and actual type are same, return true.
        if (Objects.equals(superQualifiedType, childQualifiedType)) {
            return true; // same type
        }
        try {
            // Equal names, including two nulls, returned true above, so a single null here cannot
            // match.
            if (superQualifiedType == null || childQualifiedType == null) {
                return false;
            }
            // An array child is accepted only when the super name is java.lang.Object, or when
            // TypeUtil.arrayType of the super name is java.lang.Object.
            if (TypeUtil.isArray(childQualifiedType)) {
                return "java.lang.Object".equals(superQualifiedType) || "java.lang.Object".equals(TypeUtil.arrayType(superQualifiedType));
            }

            // Primitives never inherit, and equal primitive names were already accepted above.
            if (TypeUtil.isBasicPrimitiveType(childQualifiedType) || TypeUtil.isBasicPrimitiveType(superQualifiedType)) {
                return false;
            }

            // Both classes are loaded without initialization before the hierarchy check is
            // delegated to TypeUtil.
            Class<?> subClass = Class.forName(childQualifiedType, false, classLoader);
            Class<?> superClass = Class.forName(superQualifiedType, false, classLoader);

            return TypeUtil.isSecondClassInheritsFromFirst(superClass, subClass);
        } catch (ClassNotFoundException e) {
            log.warn(MSG_FAIL_TO_LOAD_CLASS + childQualifiedType + " or " + superQualifiedType);
            return false;
        }
    }

    /**
     * Splits map generic text at its first top-level comma into key and value. For example,
     * "Map<A,B>, C" gives key Map<A,B> and value C, and a wildcard on either side becomes
     * java.lang.Object. Empty or null input gives null.
     */
    public static ImmutablePair<String, String> extractMapKeyValuePairFromGenericValue(String value) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        try {
            int keyEndIndex = getKeyEndIndex(value);
            String key = value.substring(0, keyEndIndex)
                .trim();
            String val = value.substring(keyEndIndex + 1)
                .trim();

            // Transform '?' wildcard to Object for easy processing
            if (key.equals("?")) {
                key = Object.class.getName();
            }
            if (val.equals("?")) {
                val = Object.class.getName();
            }
            return new ImmutablePair<>(key, val);
        }
        // Something wrong with key-value parsing. Return null.
        catch (StringIndexOutOfBoundsException e) {
            // With no top-level comma the key end is the text length, so the value substring
            // starts past the end and throws; the result is then null.
            return null;
        }

    }

    /**
     * Tracks bracket depth with a stack and returns the index of the first comma at depth zero, or
     * the text length when there is none.
     */
    private static int getKeyEndIndex(String value) {
        Deque<Character> stack = new ArrayDeque<>();

        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);

            if (c == '<') {
                stack.push(c);
            } else if (c == '>') {
                stack.pop();
            } else if (c == ',' && stack.isEmpty()) {
                return i;
            }
        }
        return value.length();
    }

    public static String extractGenericsFromString(String genericsStr, boolean isInnerClassType) {
        return extractGenericsFromString(genericsStr, isInnerClassType, new DefaultClassNameExtractor());
    }

    /**
     * Returns an empty string when any top-level generic is exactly java.lang.Enum. Otherwise each
     * top-level generic is shortened in inner-class mode, and the results are joined with commas
     * inside angle brackets.
     */
    public static String extractGenericsForTargetObject(String genericsStr) {
        List<String> listGenerics = extractFullGenerics(genericsStr);
        if (listGenerics.contains("java.lang.Enum")) {
            return "";
        }
        return "<" + listGenerics.stream()
            .map(item -> ClassUtil.extractGenericsFromString(item, true))
            .collect(Collectors.joining(",")) + ">";
    }

    /**
     * Goals:
     * 1. Extract generics from string
     * 2. Transform full class path to class name.
     *
     * @param genericsStr the full generics string needs to be transformed
     * @return the string that full class path transformed to class name.
     */
    public static String extractGenericsFromString(
        String genericsStr,
        boolean isInnerClassType,
        ClassNameExtractor classNameExtractor
    ) {
        // Rebuilds generic text with shortened names. Two queues are built, one holding the
        // separators '<', '>' and ',' in order and one holding the trimmed name pieces between
        // them. Then each separator is written after the next name piece.
        Deque<String> genericsList = new ArrayDeque<>();
        Deque<String> markList = new ArrayDeque<>();
        // Cache the mark list
        String replacedStr = genericsStr.replaceAll("[^<>,]", "");
        // Pushing from the end means the first pop returns the first separator, so the deque is
        // read in source order.
        for (int i = replacedStr.length() - 1; i >= 0; i--) {
            markList.push(String.valueOf(replacedStr.charAt(i)));
        }

        // Cache the generics list
        List<String> arrGenerics = Arrays
            .stream(genericsStr.split("[,<>]"))
            .toList();

        // Using Deque to maintain the cache list
        for (int i = arrGenerics.size() - 1; i >= 0; i--) {
            // The split drops trailing empty pieces, so text ending in ">>" has more separators
            // than pieces. The pieces that remain are still in order.
            genericsList.push(arrGenerics.get(i)
                .trim());
        }

        // Merge the cached class parts with the mark.
        String strGenericsInClass = "";
        // Trace for java.util.Map<java.lang.String,java.util.List<java.lang.Integer>>: there are
        // five separators and four pieces. This gives Map<, String,, List<, Integer>, and then a
        // lone > once the pieces run out, with each name as the extractor shortens it.
        while (!markList.isEmpty()) {
            String nextSign = markList.pop();
            if (!genericsList.isEmpty()) {
                strGenericsInClass = strGenericsInClass
                    .concat(getClassType(genericsList, isInnerClassType, classNameExtractor))
                    .concat(nextSign);
            } else {
                strGenericsInClass = strGenericsInClass.concat(nextSign);
            }
        }
        // Text with no separators at all, such as a single class name, is emitted only here.
        if (!genericsList.isEmpty()) {
            strGenericsInClass = strGenericsInClass.concat(getClassType(genericsList, isInnerClassType, classNameExtractor));
        }
        return strGenericsInClass;
    }

    /**
     * Extract the next element of the generic list and convert it into a class type (short form)
     *
     * @param genericsList the generics list
     * @return the first eligible class name
     */
    private static String getClassType(Deque<String> genericsList, boolean isInnerClassType, ClassNameExtractor classNameExtractor) {
        // Takes the next piece and shortens it, handling wildcards apart from other names.
        String firstElement = genericsList.pop();
        if (firstElement.equals("?")) {
            // If this is a wildcard type, return it.
            return "?";
        }
        // A bounded wildcard is reduced to its bound class for shortening.
        if (firstElement.contains("?")) {
            String classTypePart = firstElement
                .replace("?", "")
                .replace(EXTENDS_KEYWORD, "")
                .replace(SUPER_KEYWORD, "")
                .trim();
            if (isInnerClassType) {
                // In inner-class mode only the bound name is replaced, so "? extends
                // java.lang.Number" keeps its "? extends " prefix.
                return firstElement.replace(classTypePart, classNameExtractor.extractClassName(classTypePart));
            } else {
                // Outside inner-class mode only the recursively shortened bound is returned,
                // without the wildcard prefix.
                return extractGenericsFromString(classTypePart, false, classNameExtractor);
            }
        } else {
            // Without wildcard case
            return classNameExtractor.extractClassName(firstElement);
        }
    }

    /**
     * Array names are reduced to their element type first. A name that cannot be loaded gives
     * false, since getClass returns null for it.
     */
    public boolean isPrivateInnerClass(String argType) {
        if (TypeUtil.isArray(argType)) {
            argType = TypeUtil.arrayType(argType);
        }
        Class<?> clazz = getClass(argType);
        return clazz != null && Modifier.isPrivate(clazz.getModifiers());
    }

    public boolean anyPrivateInnerClass(String argType, List<String> inheritsTypes) {
        // Because && binds tighter than ||, a null inherits list is checked only when argType
        // itself is not private, and then counts as no match.
        return isPrivateInnerClass(argType) || inheritsTypes != null && inheritsTypes.stream().anyMatch(this::isPrivateInnerClass);
    }

    /**
     * Drops constructors and keeps the first method for each signature. The rest are grouped by
     * name, so a name whose list has more than one entry is overloaded. For example, foo(int),
     * foo(String) and bar() give foo with two methods and bar with one.
     */
    public static Map<String, List<MethodInformation>> getOverloadedMethods(ClassInformation classInfo) {
        return classInfo
            .getMethods()
            .stream()
            .filter(method -> !method.isConstructor())
            .toList()
            .stream()
            .collect(Collectors.groupingBy(MethodInformation::getSignature))
            .values()
            .stream()
            .map(l -> l.get(0))
            .toList()
            .stream()
            .collect(Collectors.groupingBy(MethodInformation::getName));
    }
}
