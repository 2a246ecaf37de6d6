/*
 * Parses and rebuilds Java type names held as strings, and checks relations between classes loaded
 * through the class loader of the current ExecutionContextHolder context. The text helpers split
 * raw types from generic argument lists using only the '<', '>' and ',' characters, wildcard
 * prefixes and trailing "[]". typeToString hands its generic part to extractGenericsFromString,
 * which maps each token through a ClassNameExtractor via getClassType.
 * isConsideredSameArgumentType builds on isSecondClassInheritsFromFirstOrSame, which strips
 * wildcard prefixes through standardTypeName before comparing or loading. Any method that loads
 * classes needs ExecutionContextHolder.get() to return a context for the calling thread.
 */
package ai.ixnevio.core.common.util;

import ai.ixnevio.core.common.constants.CLIConstants;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.extractor.input.value.ClassNameExtractor;
import ai.ixnevio.core.extractor.input.value.DefaultClassNameExtractor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

@Slf4j
@UtilityClass
public class ClassUtil {
    public static final String SUPER_KEYWORD = "super";
    public static final String HASH_CODE_METHOD_KEYWORD = "hashCode";
    public static final String EQUALS_METHOD_KEYWORD = "equals";
    public static final String EXTENDS_KEYWORD = "extends";
    /**
     * Both prefixes end with a space, so standardTypeName turns "? extends java.lang.Number" into
     * "java.lang.Number", while "?extends X" is left untouched.
     */
    public static final String EXTENDS_PREFIX = "? extends ";
    public static final String SUPER_PREFIX = "? super ";


    /**
     * commons-lang3 drops the package and turns '$' into '.', so "java.util.List" gives "List".
     */
    public static String extractClassName(String returnType) {
        return ClassUtils.getShortClassName(returnType);
    }

    /**
     * "java.util.List" gives "java.util", and a name without a package gives an empty string, so
     * hasSamePackage treats two such names as sharing a package.
     */
    public static String extractPackageName(String returnType) {
        return ClassUtils.getPackageCanonicalName(returnType);
    }

    /**
     * Keeps the text before the last separator; input that has no separator is returned whole.
     */
    public static String getPackageName(String cannonicalPathName) {
        int lastIndex = cannonicalPathName.lastIndexOf(CLIConstants.FILE_SEPARATOR);
        if (lastIndex != -1) {
            return cannonicalPathName.substring(0, lastIndex);
        }
        return cannonicalPathName;
    }

    /**
     * Names over 22 characters become the first 2 characters, "..." and the last 20, so the result
     * is always 25 characters long; null and shorter names pass through.
     */
    public static String compactPackageName(String packageName) {
        if (packageName != null && packageName.length() > 22) {
            return packageName.substring(0, 2) + "..." + packageName.substring(packageName.length() - 20);
        }
        return packageName;
    }

    public static boolean hasSamePackage(String className1, String className2) {
        return Objects.equals(extractPackageName(className1), extractPackageName(className2));
    }

    /**
     * Removes every bracket rather than one pair, so "String[][]" becomes "String".
     */
    public static String removeArrayMark(String input) {
        return input.replace("[", "").replace("]", "");
    }

    /**
     * "Outer$Inner" becomes "Outer.Inner"; null passes through as null.
     */
    public static String changeInnerClassMark(String className) {
        return className != null ? className.replace("$", ".") : null;
    }

    public static String typeToString(String type, String genericType) {
        return typeToString(type, genericType, new DefaultClassNameExtractor());
    }

    /**
     * A blank generic part returns the extracted class name alone; otherwise a trailing "[]" is
     * moved behind the generic list, so an extracted "X[]" with generic "Y" becomes "X<Y'>[]",
     * where Y' is Y as rewritten by extractGenericsFromString.
     */
    public static String typeToString(String type, String genericType, ClassNameExtractor classNameExtractor) {
        String className = classNameExtractor.extractClassName(type);
        if (StringUtils.isBlank(genericType)) {
            return className;
        }
        String generics = extractGenericsFromString(genericType, false, classNameExtractor);
        String arrayBrackets = extractArrayBrackets(className);
        className = getFinalClassName(className, arrayBrackets);
        // A generic list that reduces to exactly "Enum" is dropped and the type is emitted raw.
        if ("Enum".equals(generics)) {
            return className + arrayBrackets;
        }
        return className + "<" + generics + ">" + arrayBrackets;
    }

    public static String getFinalClassName(String className, String arrayBrackets) {
        // Strips only the last bracket pair, so "List[]" becomes "List" and the caller appends the
        // brackets after the generic list.
        if ("[]".equals(arrayBrackets) && className != null && className.endsWith("[]")) { // Example List<String>[]
            int lastIndex = className.lastIndexOf('[');
            className = className.substring(0, lastIndex);
        }
        return className;
    }

    public static String extractArrayBrackets(String className) {
        if (className != null && className.endsWith("[]"))
            return "[]";
        return "";
    }

    /**
     * The type keeps its full name and the entries are joined with no space: ("java.util.Map",
     * "java.lang.String, java.lang.Integer") gives
     * "java.util.Map<java.lang.String,java.lang.Integer>".
     */
    public static String fullTypeWithGenericsToString(String type, String genericType) {
        List<String> generics = extractFullGenerics(genericType);
        if (!generics.isEmpty()) {
            String arrayBrackets = extractArrayBrackets(type);
            type = getFinalClassName(type, arrayBrackets);
            return type + "<" + String.join(",", generics) + ">" + arrayBrackets;
        }
        return type;
    }

    /**
     * Shortens the outer type and every dotted word of each entry: ("java.util.List", "? extends
     * java.lang.Number") gives "List<? extends Number>".
     */
    public static String typeWithGenericsToString(String type, String genericType) {
        List<String> generics = extractFullGenerics(genericType);
        return !generics.isEmpty() ? extractClassName(type) + "<" + generics.stream().map(ClassUtil::extractShortGeneric).collect(Collectors.joining(",")) + ">" : extractClassName(type);
    }

    private static String extractShortGeneric(String genericType) {
        // Splitting on spaces keeps the wildcard words "?" and "extends" as they are and shortens
        // only the words that contain a dot.
        List<String> genericParts = Arrays.asList(genericType.split(" "));
        return genericParts.stream().map(part -> part.contains(".") ? extractClassName(part) : part).collect(Collectors.joining(" "));
    }

    /**
     * "?" maps to Object with no generic part; otherwise the text between the first '<' and the
     * last '>' is the generic part, and a trailing "[]" stays on the outer type:
     * "java.util.List<java.lang.String>[]" gives ("java.util.List[]", "java.lang.String").
     */
    public static ImmutablePair<String, String> extractClassAndGeneric(String type) {
        if ("?".equals(type)) {
            return new ImmutablePair<>("java.lang.Object", null);
        }
        type = standardTypeName(type);
        if (type != null && type.contains("<") && type.contains(">")) {
            String outer = type.substring(0, type.indexOf("<"));
            if (type.endsWith("[]")) {
                outer = outer.concat("[]");
            }
            return new ImmutablePair<>(outer, type.substring(type.indexOf("<") + 1, type.lastIndexOf(">")));
        }
        return new ImmutablePair<>(type, null);
    }

    public static String replaceWildcardWithObjectForNonNestedCase(String collectionTypeDeclaration) {
        if (org.apache.commons.lang3.StringUtils.isNotBlank(collectionTypeDeclaration) && StringUtils.contains(collectionTypeDeclaration, "?")) {
            int count = 0;
            for (char c : collectionTypeDeclaration.toCharArray()) {
                if (c == '>') {
                    count++;
                }
            }
            // Only with exactly one ">" is every "?" replaced: "List<?>" becomes "List<Object>" and
            // "List<? extends Number>" becomes "List<Number>", while "Map<?, List<?>>" is left as is.
            if (count == 1) {
                // Bounds are removed first, so the plain replacement that follows only reaches the
                // remaining unbounded wildcards.
                collectionTypeDeclaration = collectionTypeDeclaration.replaceAll("\\?\\s+(?:extends|super)\\s+([^,>]+)", "$1").replace("?", "Object");
            }
        }
        return collectionTypeDeclaration;
    }

    /**
     * Takes a declaration such as "<T extends Comparable<T>> implements X" and returns "T extends
     * Comparable<T>"; a declaration that does not start with '<' gives null.
     */
    public static String extractGenericFromClassDeclaration(String type) {
        type = type.trim();
        // Searching for " extends" and " implements" only after the leading parameter list stops a
        // bound like "T extends Number" from being cut off.
        int paramsEnd = typeParametersEnd(type);
        if (type.indexOf(" extends", paramsEnd) != -1) {
            type = type.substring(0, type.indexOf(" extends", paramsEnd));
        }
        if (type.indexOf(" implements", paramsEnd) != -1) {
            type = type.substring(0, type.indexOf(" implements", paramsEnd));
        }
        if (type.startsWith("<") && type.contains(">")) {
            return type.substring(type.indexOf("<") + 1, type.lastIndexOf(">"));
        }
        return null;
    }

    /**
     * Tracks nesting depth to find the '>' that closes the leading '<': in "<T extends List<T>>"
     * this is the last character; no leading '<' or no balancing '>' gives -1.
     */
    private static int typeParametersEnd(String type) {
        if (!type.startsWith("<")) {
            return -1;
        }
        int depth = 0;
        for (int i = 0; i < type.length(); i++) {
            char c = type.charAt(i);
            if (c == '<') {
                depth++;
            } else if (c == '>' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    public static Class<?> getClass(String className) {
        // Void, primitive and array names and "?" give null without any loading attempt.
        if (StringUtils.isBlank(className) || isVoidOrPrimitiveType(className)) {
            return null;
        }
        return ExecutionContextHolder.get().getClassLoader().safeLoadWithoutInitialize(className);
    }

    /**
     * Only ClassNotFoundException is turned into null; the load goes through the context class
     * loader.
     */
    public static Class<?> getClassOrNull(String className) {
        try {
            return ExecutionContextHolder.get().getClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Array names and the bare wildcard also count here, which is how getClass skips them.
     */
    public static boolean isVoidOrPrimitiveType(String className) {
        return TypeUtil.isVoid(className) || TypeUtil.isBasicPrimitiveType(className) || TypeUtil.isArray(className) || "?".equals(className);
    }

    /**
     * Null gives an empty list; when '<' comes before the first ',' the whole string is kept as a
     * single entry, otherwise "K, V" splits into ["K", "V"] with whitespace trimmed.
     */
    public static List<String> extractFullGenerics(String genericType) {
        if (genericType == null) {
            return List.of();
        }
        if (genericType.contains("<") && genericType.contains(",") && genericType.indexOf("<") < genericType.indexOf(",")) { // nested case
            return List.of(genericType);
        }
        String[] split = genericType.split(",");
        return Arrays.stream(split).map(String::trim).toList();
    }

    public static List<String> extractGenericsClasses(String genericType) {
        if (genericType == null) {
            return List.of();
        }
        // Splitting on all three delimiters flattens nesting: "java.util.Map<? extends
        // java.lang.Number, java.lang.String>" gives "java.util.Map", "? extends java.lang.Number"
        // and "java.lang.String", and the bounded wildcard is then reduced to "java.lang.Number".
        List<String> generics = Arrays.stream(genericType.split("[,<>]")).filter(org.apache.commons.lang3.StringUtils::isNotBlank).toList();
        return generics.stream().map(generic -> {
            generic = generic.trim();
            if (generic.equals("?")) {
                return List.of("?");
            }
            if (generic.startsWith("?")) {
                return List.of(generic.replace("?", "").replace(EXTENDS_KEYWORD, "").replace(SUPER_KEYWORD, "").trim());
            }
            return List.of(generic);
        }).flatMap(Collection::stream).filter(Objects::nonNull).toList();
    }

    public static boolean hasGeneric(String referenceClassName) {
        // Every "[]" is removed before loading, so "java.util.List[]" reports true; a class that
        // fails to load gives false.
        Class<?> classReference = ExecutionContextHolder.get().getClassLoader().safeLoadWithoutInitialize(referenceClassName.replace("[]", ""));
        if (classReference == null) {
            return false;
        }
        return classReference.getTypeParameters().length > 0;
    }

    /**
     * Get enum constants
     */
    public static String[] getEnumConstantNames(String enumFullName) {
        // Only public fields flagged as enum constants are kept; their order follows
        // Class.getFields, whose order the JDK does not specify.
        Class<?> enumClass = TypeUtil.loadClass(enumFullName);
        return Arrays.stream(enumClass.getFields())
                .filter(Field::isEnumConstant)
                .map(Field::getName)
                .toArray(String[]::new);
    }

    /**
     * Strip a leading "? extends " or "? super " wildcard prefix
     */
    public static String standardTypeName(String type) {
        // At most one leading prefix is removed, and null passes through unchanged.
        if (isTypeStartsWithExtends(type)) {
            type = type.substring(EXTENDS_PREFIX.length());
        } else if (isTypeStartsWithSuper(type)) {
            type = type.substring(SUPER_PREFIX.length());
        }
        return type;
    }

    /**
     * Whether the type starts with "? super "
     */
    public static boolean isTypeStartsWithSuper(String type) {
        return type != null && type.startsWith(SUPER_PREFIX);
    }

    /**
     * Whether the type starts with "? extends "
     */
    public static boolean isTypeStartsWithExtends(String type) {
        return type != null && type.startsWith(EXTENDS_PREFIX);
    }

    /**
     * The class passed is the parent class or the class is the same
     *
     * @param nameReferenceClass0 parent class full name
     * @param nameCheckedClass0 to determine the full name of the class
     * @return true if the checked class is the same as or inherits from the reference class
     */
    public static boolean isSecondClassInheritsFromFirstOrSame(String nameReferenceClass0, String nameCheckedClass0) {
        String nameReferenceClass = ClassUtil.standardTypeName(nameReferenceClass0);
        String nameCheckedClass = ClassUtil.standardTypeName(nameCheckedClass0);
        // Equal names, including both null, match before any class is loaded.
        if (Objects.equals(nameReferenceClass, nameCheckedClass)) {
            return true;
        }

        try {
            if (nameReferenceClass == null || nameCheckedClass == null) {
                return false;
            }
            // When both names are arrays, their element types from TypeUtil.arrayType are compared
            // recursively; when only one is, it matches only a reference of Object or
            // Serializable, the supertypes every array has.
            if (TypeUtil.isArray(nameCheckedClass) || TypeUtil.isArray(nameReferenceClass)) {
                if (TypeUtil.isArray(nameCheckedClass) && TypeUtil.isArray(nameReferenceClass)) {
                    return isSecondClassInheritsFromFirstOrSame(TypeUtil.arrayType(nameReferenceClass), TypeUtil.arrayType(nameCheckedClass));
                } else {
                    return "java.lang.Object".equals(nameReferenceClass) || "java.io.Serializable".equals(nameReferenceClass);
                }
            }
            // Primitive and void names are never assignable to a different name; identical names
            // already returned true above.
            if (TypeUtil.isBasicPrimitiveType(nameCheckedClass) || TypeUtil.isBasicPrimitiveType(nameReferenceClass)
                    || TypeUtil.isVoid(nameCheckedClass) || TypeUtil.isVoid(nameReferenceClass)) {
                return false;
            }
            // Both classes load without initialization, and a ClassNotFoundException is logged and
            // reported as false.
            Class<?> checkedClass = ExecutionContextHolder.get().getClassLoader().loadWithoutInitialize(nameCheckedClass);
            Class<?> referenceClass = ExecutionContextHolder.get().getClassLoader().loadWithoutInitialize(nameReferenceClass);
            return TypeUtil.isSecondClassInheritsFromFirst(referenceClass, checkedClass);
        } catch (ClassNotFoundException e) {
            log.warn("Fail to load class " + nameCheckedClass + " or " + nameReferenceClass);
            return false;
        }
    }

    /**
     * The parameter types passed are similar
     *
     * @param methodParameterType method parameter type
     * @param typePassed the incoming object
     * @return true is similar type
     */
    public static boolean isConsideredSameArgumentType(String methodParameterType, String typePassed) {
        // Because && binds tighter than ||, the middle test is "null was passed and the parameter
        // is not primitive", so a null argument matches any reference parameter; the last test
        // asks TypeUtil whether the primitive passed is accepted by the primitive parameter.
        return isSecondClassInheritsFromFirstOrSame(methodParameterType, typePassed) ||
                typePassed == null && !TypeUtil.isBasicPrimitiveType(methodParameterType) ||
                TypeUtil.isBasicPrimitiveTypeAndSecondAcceptFirst(typePassed, methodParameterType);
    }

    /**
     * Key value pairs are resolved from the generic type
     *
     * @param genericValueType generic type
     * @return key-value pairs
     */
    public static ImmutablePair<String, String> extractMapKeyValuePairFromGenericValue(String genericValueType) {
        // Null or empty input gives null.
        if (StringUtils.isEmpty(genericValueType)) {
            return null;
        }

        try {
            // The key ends at the first top-level comma, so "java.lang.String,
            // java.util.List<java.lang.Integer>" gives key "java.lang.String" and value
            // "java.util.List<java.lang.Integer>".
            int keyEndIndex = getKeyEndIndex(genericValueType);

            String key = genericValueType.substring(0, keyEndIndex).trim();
            // Without a top-level comma the index equals the length, this substring throws, and
            // the catch below returns null, so a single type argument yields no pair.
            String value = genericValueType.substring(keyEndIndex + 1).trim();
            if (key.equals("?")) {
                key = "java.lang.Object";
            }
            if (value.equals("?")) {
                value = "java.lang.Object";
            }
            return new ImmutablePair<>(key, value);
        } catch (StringIndexOutOfBoundsException e) {
            return null;
        }
    }

    private static int getKeyEndIndex(String genericValueType) {
        // Each '<' pushes and each '>' pops, so the stack is empty only outside every bracket; the
        // first comma seen at that level ends the key, otherwise the whole length is returned.
        Deque<Character> bracketBalanceCheckStack = new ArrayDeque<>();
        for (int i = 0; i < genericValueType.length(); i++) {
            char c = genericValueType.charAt(i);
            if (c == '<') {
                bracketBalanceCheckStack.push(c);
            } else if (c == '>') {
                bracketBalanceCheckStack.pop();
            } else if (c == ',' && bracketBalanceCheckStack.isEmpty()) {
                return i;
            }
        }
        return genericValueType.length();
    }

    public static String extractGenericsFromString(String genericValueType, boolean isReturnType) {
        return extractGenericsFromString(genericValueType, isReturnType, new DefaultClassNameExtractor());
    }

    public static String extractGenericsForTargetObject(String genericReturnType, ClassNameExtractor classNameExtractor) {
        List<String> strings = extractFullGenerics(genericReturnType);
        // A top-level entry equal to "java.lang.Enum" suppresses the generic list entirely.
        if (strings.contains("java.lang.Enum")) {
            return "";
        }
        StringJoiner joiner = new StringJoiner(",");
        sanitizeGenericsListAndGetFinalType(classNameExtractor, strings, joiner);
        String collect = joiner.toString();
        // The entries are joined with commas and no space, then wrapped in angle brackets.
        return "<".concat(collect).concat(">");
    }

    private static void sanitizeGenericsListAndGetFinalType(ClassNameExtractor classNameExtractor, List<String> strings, StringJoiner joiner) {
        strings.forEach(genericType -> {
            // A one-element array lets the lambda below reassign the entry, which a plain local
            // variable captured by a lambda cannot.
            String[] generic = {genericType};
            List<String> genericsClasses = extractGenericsClasses(genericType);
            Map<String, String> sanitizedNamesMap = new HashMap<>();
            for (String genericsClass : genericsClasses) {
                // Each class name found in the entry is mapped through the extractor; a null
                // result leaves that name unchanged, and each other result replaces that name's
                // text throughout the entry.
                sanitizedNamesMap.put(genericsClass, classNameExtractor.extractClassName(genericsClass));
            }
            sanitizedNamesMap.forEach((key, value) -> {
                if (value != null) {
                    generic[0] = generic[0].replace(key, value);
                }
            });
            joiner.add(generic[0]);
        });
    }

    public static String extractGenericsFromString(String genericValueType, boolean isReturnType, ClassNameExtractor classNameExtractor) {
        Deque<String> generics = new ArrayDeque<>();
        Deque<String> operatorStack = new ArrayDeque<>();
        // Keeps only the delimiter characters in their original order, so the n-th delimiter
        // follows the n-th token from the split below.
        String operators = genericValueType.replaceAll("[^<>,]", "");
        // Pushing from the back makes pop return the delimiters front to back; the tokens are
        // stacked the same way.
        for (int i = operators.length() - 1; i >= 0; i--) {
            operatorStack.push(String.valueOf(operators.charAt(i)));
        }
        List<String> genericSplit = Arrays.stream(genericValueType.split("[,<>]")).toList();
        for (int i = genericSplit.size() - 1; i >= 0; i--) {
            generics.push(genericSplit.get(i).trim());
        }

        String finalType = "";

        // Each delimiter is preceded by the next mapped token: "java.util.List<java.lang.String>"
        // gives tokens List and String and delimiters '<' and '>', producing List' + "<" + String'
        // + ">".
        while (!operatorStack.isEmpty()) {
            String operator = operatorStack.pop();
            if (!generics.isEmpty()) {
                String classType = getClassType(generics, isReturnType, classNameExtractor);
                finalType = finalType.concat(classType).concat(operator);
            } else {
                finalType = finalType.concat(operator);
            }
        }
        // A token after the last delimiter, or a lone name such as "java.lang.String" with no
        // delimiters, is appended here.
        if (!generics.isEmpty()) {
            finalType = finalType.concat(getClassType(generics, isReturnType, classNameExtractor));
        }
        return finalType;
    }

    /**
     * A bare "?" stays; a bounded wildcard keeps its "? extends " or "? super " text for return
     * types with only the bound mapped, and otherwise drops the wildcard and maps just the bound
     * through a recursive call.
     */
    private static String getClassType(Deque<String> generics, boolean isReturnType, ClassNameExtractor classNameExtractor) {
        String genericType = generics.pop();
        if (genericType.equals("?")) {
            return "?";
        }
        if (genericType.contains("?")) {
            String className = genericType.replace("?", "").replace(EXTENDS_KEYWORD, "").replace(SUPER_KEYWORD, "").trim();
            if (isReturnType) {
                return genericType.replace(className, classNameExtractor.extractClassName(className));
            } else {
                return extractGenericsFromString(className, false, classNameExtractor);
            }
        }
        return classNameExtractor.extractClassName(genericType);
    }

    /**
     * Whether the type is a private internal class
     *
     * @param className Type
     * @return true is private internal class
     */
    public static boolean isPrivateInnerClass(String className) {
        // An array name is reduced through TypeUtil.arrayType first; anonymous or private classes
        // count, and a class that cannot be loaded gives false.
        if (TypeUtil.isArray(className)) {
            className = TypeUtil.arrayType(className);
        }
        Class<?> aClass = ClassUtil.getClass(className);
        return aClass != null && (aClass.isAnonymousClass() || Modifier.isPrivate(aClass.getModifiers()));
    }

    /**
     * 判断类是否是public
     *
     * @param className 类全名
     * @return 是public类返回true
     */
    public static boolean isPublicClass(String className) {
        // Uses the same array reduction; a class that cannot be loaded gives false.
        if (TypeUtil.isArray(className)) {
            className = TypeUtil.arrayType(className);
        }
        Class<?> aClass = ClassUtil.getClass(className);
        return aClass != null && Modifier.isPublic(aClass.getModifiers());
    }

    /**
     * Whether there are private internal classes
     *
     * @param className specific type
     * @param generics generic type
     * @return true is private internal class
     */
    public static boolean anyPrivateInnerClass(String className, List<String> generics) {
        // A null generics list means only className is checked; each entry goes through the same
        // check, so a "?" entry loads nothing and gives false.
        return isPrivateInnerClass(className) || generics != null && generics.stream().anyMatch(ClassUtil::isPrivateInnerClass);
    }
}
