/*
 * Derives readable variable names from type names, cleans arbitrary text into legal Java
 * identifiers, and picks a name that no generator variable of the path already uses.
 * generateVariableNameByType builds a base name, and generateNewVariableInContext then renames
 * reserved words, cleans the name and appends a counter until it is free. The chosen name is only
 * returned, never added, so two calls made before any variable is added can return the same name.
 */
package ai.ixnevio.core.generator.variables;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.StringUtils;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.generator.beans.PathOutputData;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.lang.model.SourceVersion;

import lombok.experimental.UtilityClass;

@UtilityClass
public class VariableUtil {

    /**
     * Generates variable name based on type
     *
     * @param type        Type name
     * @param genericType Generic type name
     * @param suffix      Suffix
     * @return String variable name
     */
    public static String generateVariableNameByType(String type, String genericType, String suffix) {
        // Nested-class "$" separators become dots before the class name is extracted; a null type
        // skips this step.
        if (type != null && type.contains("$")){
            type = type.replace("$", ".");
        }

        String classTypeCleaned = ClassUtil.removeArrayMark(StringUtils.decapitalize
                (ClassUtil.extractClassName(type)));
        String genericTypeCleaned = null;

        // The class names found in every generic argument are joined into one string, so several
        // type arguments form a single combined name.
        if (genericType != null) {
            String allTypesGeneric = ClassUtil.extractGenericsClasses(genericType).stream()
                    .map(genericType1 -> ClassUtil.extractGenericsFromString(genericType1, false))
                    .collect(Collectors.joining());
            genericTypeCleaned = ClassUtil.removeArrayMark(StringUtils.decapitalize(allTypesGeneric));
        }

        // Dotted suffixes become camel case, e.g. "first.name" gives "FirstName", which is
        // appended to both the class name and the generic name.
        if (suffix != null) {
            String camelCase = Arrays.stream(suffix.split("\\."))
                    .map(org.apache.commons.lang3.StringUtils::capitalize)
                    .collect(Collectors.joining("",
                            "", ""));
            classTypeCleaned += org.apache.commons.lang3.StringUtils.capitalize(camelCase);
            if (genericTypeCleaned != null) {
                genericTypeCleaned += org.apache.commons.lang3.StringUtils.capitalize(camelCase);
            }
        }

        // A wildcard overrides the generic name, suffix included, so a wildcard list ends up as
        // "anyList".
        if (genericType != null && genericType.contains("?")) {
            genericTypeCleaned = "any";
        }

        return generateVariableNameBasedOnCleanedType(type, classTypeCleaned, genericTypeCleaned);
    }

    /**
     * Arrays are checked first and always get "Array"; collection types use the generic name plus
     * their kind, e.g. a generic part "user" gives "userList", and fall back to the class name
     * when no generic name exists.
     */
    private static String generateVariableNameBasedOnCleanedType(String type, String classTypeCleaned, String genericTypeCleaned) {
        if (TypeUtil.isArray(type)) {
            return classTypeCleaned + "Array";
        }

        // Check for specific collection types using TypeUtil
        if (TypeUtil.isList(type)) {
            return org.apache.commons.lang3.StringUtils.isNotEmpty(genericTypeCleaned) ? genericTypeCleaned + "List" : classTypeCleaned;
        } else if (TypeUtil.isSet(type)) {
            return org.apache.commons.lang3.StringUtils.isNotEmpty(genericTypeCleaned) ? genericTypeCleaned + "Set" : classTypeCleaned;
        } else if (TypeUtil.isQueue(type)) {
            return org.apache.commons.lang3.StringUtils.isNotEmpty(genericTypeCleaned) ? genericTypeCleaned + "Queue" : classTypeCleaned;
        } else if (TypeUtil.isMap(type)) {
            return org.apache.commons.lang3.StringUtils.isNotEmpty(genericTypeCleaned) ? genericTypeCleaned + "Map" : classTypeCleaned;
        } else if (TypeUtil.isOptional(type)) {
            return org.apache.commons.lang3.StringUtils.isNotEmpty(genericTypeCleaned) ? genericTypeCleaned + "Optional" : classTypeCleaned;
        }

        return classTypeCleaned;
    }

    /**
     * Keeps underscores, "$", digits and every character that is valid on its own, then prefixes
     * "_" when the result starts with a digit, is empty or is a keyword ("int" gives "_int"). If
     * the original input still fails the pattern after stripping, that result is replaced: "1abc"
     * first becomes "_1abc", but stripping leaves "1abc", which still fails, so "_var" is
     * returned.
     */
    public String getValidVariableName(String variableName) {
        char[] nameCharArray = variableName.toCharArray();
        StringBuilder sb = new StringBuilder();

        for (char c : nameCharArray) {
            if (c == '_' || c == '$' || Character.isDigit(c) || VariableUtil.isValidVariableName(String.valueOf(c))) {
                sb.append(c);
            }
        }

        String validVariableName = sb.toString();

        if (((!validVariableName.isEmpty()) && Character.isDigit(validVariableName.charAt(0))) || !VariableUtil.isValidVariableName(validVariableName)) {
            validVariableName = "_" + validVariableName;
        }

        if (checkReservedCharactersInVarName(variableName)) {
            // Remove characters other than letters, numbers, underscores and $
            validVariableName = variableName.replaceAll("[^a-zA-Z0-9_$]", "");
            if (checkReservedCharactersInVarName(validVariableName)) {
                validVariableName = "_var";
            }
        }

        return validVariableName;
    }

    /**
     * @param variableName variable name to check
     * @return boolean return true if the variable name contains reserved character
     * else false
     */
    @SuppressWarnings("java:S5851") //allow duplicate regex
    public boolean checkReservedCharactersInVarName(String variableName) {
        // Define a regex pattern that matches allowed characters (letters, numbers, underscores, and $)
        String pattern = "^(?!_$)[a-zA-Z_$][a-zA-Z0-9_$]*$";

        // The pattern rejects an empty name, a lone "_", and any name starting with a digit.
        Pattern r = Pattern.compile(pattern);

        // Check if the variable name matches the regex pattern
        boolean checkRegexPattern = r.matcher(variableName).matches();
        // Characters outside ASCII letters, digits, "_" and "$" are stripped before the second
        // match, so "a-b" passes as "ab" while "é" strips to empty and fails.
        if (!checkRegexPattern)
            variableName = variableName.replaceAll("[^a-zA-Z0-9_$]", "");
        checkRegexPattern = r.matcher(variableName).matches();
        return !checkRegexPattern;
    }

    @SuppressWarnings("java:S4161")
    public boolean isValidVariableName(CharSequence name) {
        // Each single letter passes this check, and a keyword such as "class" fails it.
        return SourceVersion.isIdentifier(name) && !SourceVersion.isKeyword(name);
    }

    public String generateNewVariableAndGetVariableName(PathOutputData pathOutputData, String returnClassType, String genericReturnClassType, String suffix) {
        String baseName = VariableUtil.generateVariableNameByType(returnClassType, genericReturnClassType, suffix);

        return generateNewVariableInContext(pathOutputData, baseName);
    }


    /**
     * Generates variable name based on base name e.g. if base name is "name" and suffix is null, then generated name will be "name"
     *
     * @param pathOutputData pathOutputData
     * @param baseName       baseName
     * @param suffix         Suffix
     * @return String variable name
     */
    public String generateNewVariableAndGetVariableName(PathOutputData pathOutputData, String baseName, String suffix) {
        // A null suffix leaves the base name unchanged; the suffix is appended as-is, without the
        // camel casing of the type-based overload.
        suffix = convertNullToEmptyString(suffix);

        return generateNewVariableInContext(pathOutputData, baseName + suffix);
    }

    /**
     * Generates variable name based on base name e.g. if base name is "name" and same name exists in context, variable name will be name2
     *
     * @param pathOutputData pathOutputData
     * @param baseName       baseName
     * @return String variable name
     */
    public String generateNewVariableInContext(PathOutputData pathOutputData, String baseName) {
        String referenceName = baseName;
        // The lookup is exact and case-sensitive, so "result" becomes "resultVar" but "Result"
        // stays unchanged.
        if (isReservedWord(baseName)) {
            referenceName = baseName + "Var";
        }

        final String finalReferenceName = VariableUtil.getValidVariableName(referenceName);

        boolean anyMatch = GeneratorVariableHandlerUtil.getGeneratorVariables(pathOutputData).stream().anyMatch(m -> Objects.equals(m.getReferenceName(), finalReferenceName));

        if (!anyMatch) {
            return finalReferenceName;
        }

        // Tries name2 to name1000 in order, e.g. with "user" and "user2" taken it returns "user3";
        // null comes back when all are taken.
        for (int i = 2; i <= 1000; i++) {
            String suggestedName = finalReferenceName + i;

            if (GeneratorVariableHandlerUtil.getGeneratorVariables(pathOutputData).stream().noneMatch(m -> Objects.equals(m.getReferenceName(), suggestedName))) {
                return suggestedName;
            }
        }

        return null;
    }

    /**
     * Besides several keywords, "result" and "target" are also treated as reserved; keywords
     * missing here are still caught by the "_" prefix in getValidVariableName.
     */
    public boolean isReservedWord(String word) {
        String[] reservedWords = {
                "abstract", "if", "private", "this", "double", "implements", "throw",
                "boolean", "else", "import", "public", "throws", "break", "return",
                "byte", "extends", "int", "short", "true", "false", "case", "interface", "static",
                "try", "catch", "final", "long", "void", "super", "native", "result", "target"
        };

        return Arrays.asList(reservedWords).contains(word);
    }

    private String convertNullToEmptyString(String suffix) {
        if (suffix == null) suffix = "";
        return suffix;
    }
}
