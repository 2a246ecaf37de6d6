/*
 * Derives readable Java variable names that are valid identifiers and unique within a path.
 * generateName builds a base from the type's simple name, its generic arguments and an optional
 * owner qualifier. makeUnique then adds Var to listed keywords, removes invalid characters and
 * appends a number from 2 to 1000 until the name is absent from the path's generator variables.
 * Uniqueness is checked only against variables already registered, so a name is not reserved until
 * the caller adds a variable with it.
 */
package ai.ixnevio.core.generator.variables;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.StringUtils;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.generator.beans.PathOutputData;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.lang.model.SourceVersion;

public class VariableNameGenerator {

	private final ClassLoader classLoader;

	public VariableNameGenerator(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	/**
	 * The qualifier is split on dots, each part is capitalized, and the result is appended to both
	 * names. For example, outer.inner turns foo into fooOuterInner. A ? in the entry name then
	 * replaces the generics name with any, so a wildcard collection is named any plus its kind
	 * suffix.
	 */
	public String buildBaseName(String typeName, String entryName, String directOwnerQualifier) {
		// Nested class names use '.' instead of '$'
		if (typeName != null && typeName.contains("$")) {
			typeName = typeName.replace("$", ".");
		}
		String name = StringUtils.decapitalize(ClassUtil.extractClassName(typeName));
		name = ClassUtil.removeArrayMark(name);

		String genericsName = null;
		if (entryName != null) {
			genericsName = ClassUtil.extractGenericsClasses(entryName).stream()
					.map(gs -> ClassUtil.extractGenericsFromString(gs, false))
					.collect(Collectors.joining());
			genericsName = ClassUtil.removeArrayMark(StringUtils.decapitalize(genericsName));
		}

		if (directOwnerQualifier != null) {
			String qualifier = Arrays.stream(directOwnerQualifier.split("\\.")).map(org.apache.commons.lang3.StringUtils::capitalize).collect(Collectors.joining("", "", ""));
			name += (org.apache.commons.lang3.StringUtils.capitalize(qualifier));
			genericsName = genericsName != null ? (genericsName + org.apache.commons.lang3.StringUtils.capitalize(qualifier)) : null;
		}
		if (entryName != null && entryName.contains("?")) {
			genericsName = "any";
		}
		return pickNameForType(typeName, name, genericsName);
	}


	/**
	 * Arrays are checked first. For list, set, queue, map and optional types, the generics name
	 * plus the kind suffix is used when it is non-empty. Otherwise the plain decapitalized class
	 * name is kept.
	 */
	private String pickNameForType(String typeName, String name, String genericsName) {

		TypeUtil typeUtil = new TypeUtil(classLoader);
		if (TypeUtil.isArray(typeName)) {
			return name + "Array";
		}
		if (typeUtil.isList(typeName)) {
			return org.apache.commons.lang3.StringUtils.isNotEmpty(genericsName) ? genericsName + "List" : name;
		}
		if (typeUtil.isSet(typeName)) {
			return org.apache.commons.lang3.StringUtils.isNotEmpty(genericsName) ? genericsName + "Set" : name;
		}
		if (typeUtil.isQueue(typeName)) {
			return org.apache.commons.lang3.StringUtils.isNotEmpty(genericsName) ? genericsName + "Queue" : name;
		}
		if (typeUtil.isMap(typeName)) {
			return org.apache.commons.lang3.StringUtils.isNotEmpty(genericsName) ? genericsName + "Map" : name;
		}
		if (TypeUtil.isOptional(typeName)) {
			return org.apache.commons.lang3.StringUtils.isNotEmpty(genericsName) ? genericsName + "Optional" : name;
		}
		return name;
	}

	/**
	 * Characters are kept one by one if isValidIdentifier accepts them alone or they are digits,
	 * underscore or dollar. For example, a-b becomes ab.
	 */
	public static String toValidIdentifier(String s) {
		char[] chars = s.toCharArray();
		StringBuilder result = new StringBuilder();

		// Append only valid characters
		for (char c : chars) {
			if (c == '_' || c == '$' || Character.isDigit(c) || isValidIdentifier(String.valueOf(c))) {
				result.append(c);
			}
		}

		// Ensure the identifier doesn't start with a digit
		String validIdentifier = result.toString();
		// The && binds before the ||, so an underscore is prefixed when the name starts with a
		// digit or is not a valid identifier at all, which includes the empty string.
		if (!validIdentifier.isEmpty() && Character.isDigit(validIdentifier.charAt(0)) ||
				!isValidIdentifier(validIdentifier)) {
			validIdentifier = "_" + validIdentifier;
		}

		// When the raw input fails the ASCII pattern even after stripping, the loop's result is
		// discarded. The input is rebuilt from ASCII letters, digits, _ and $ only, with _var as
		// the fallback. For example, 1a b first becomes _1ab but ends as _var, while a-b keeps ab.
		if (isInvalidIdentifier(s)) {
			// Remove invalid characters
			validIdentifier = s.replaceAll("[^a-zA-Z0-9_$]", "");

			// Check if after cleaning, the identifier is still invalid
			if (isInvalidIdentifier(validIdentifier)) {
				validIdentifier = "_var"; // Fallback to a default valid identifier
			}

		}
		return validIdentifier;
	}

	/**
	 * Returns true only when the name still fails the pattern after characters outside ASCII
	 * letters, digits, _ and $ are removed. So a-b counts as valid, while 1ab, a lone underscore
	 * and the empty string are invalid.
	 */
	public static boolean isInvalidIdentifier(String variableName) {
		// Regular expression pattern for valid Java identifier (excluding standalone underscore)
		String identifierPattern = "^(?!_$)[a-zA-Z_$][a-zA-Z0-9_$]*$";
		Pattern pattern = Pattern.compile(identifierPattern);

		// If the variable name does not match the pattern, strip invalid characters and check again
		if (!pattern.matcher(variableName).matches()) {
			variableName = variableName.replaceAll("[^a-zA-Z0-9_$]", "");
		}
		return !pattern.matcher(variableName).matches();
	}


	/**
	 * Checks against the identifier and keyword rules of the latest source version known to
	 * javax.lang.model, and is used on single characters as well as whole names.
	 */
	public static boolean isValidIdentifier(CharSequence s) {
		return SourceVersion.isIdentifier(s) && !SourceVersion.isKeyword(s);
	}

	public String generateName(PathOutputData pathOutputData, String typeName, String entryName, String directOwnerQualifier ) {
		String base = buildBaseName(typeName, entryName, directOwnerQualifier);
		return makeUnique(pathOutputData, base);
	}

	/**
	 * A null suffix counts as empty, so the prefix alone is made unique, with no base-name
	 * derivation.
	 */
	public String generateNameWithSuffix(PathOutputData pathOutputData, String prefix, String suffix) {
		return makeUnique(pathOutputData, prefix + nullToEmpty(suffix));
	}

	/**
	 * Numbers are appended after sanitizing, so candidates stay valid. For example, int becomes
	 * intVar, and with foo and foo2 registered, foo yields foo3. Returns null when the base and
	 * every suffix from 2 to 1000 are taken.
	 */
	public static String makeUnique(PathOutputData pathOutputData, String applied) {
		String sanitizedName = applied;
		if (isKeyword(applied)) {
			sanitizedName = applied + "Var";
		}
		String validName = toValidIdentifier(sanitizedName);
		if (!GeneratorVariables.getVariables(pathOutputData).stream()
				.anyMatch(generatorVariable -> Objects.equals(generatorVariable.getReferenceName(), validName))) {
			return validName;
		}
		for (int i = 2; i <= 1000; i++) {
			String candidate = validName + i;
			if (GeneratorVariables.getVariables(pathOutputData).stream()
					.noneMatch((v) -> Objects.equals(v.getReferenceName(), candidate))) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Only words in this fixed list get the Var suffix. Other reserved words such as new reach
	 * toValidIdentifier, where isValidIdentifier rejects them and an underscore is prepended,
	 * giving _new.
	 */
	public static boolean isKeyword(String input) {
		List<String> list =
				Arrays.asList("abstract", "if", "private", "this", "double", "implements", "throw", "boolean", "else",
						"import", "public", "throws", "break", "return", "byte", "extends", "int", "short", "true", "false",
						"case", "interface", "static", "try", "catch", "final", "long", "void", "super", "native");
		return list.contains(input);
	}


	private static String nullToEmpty(String s) {
		if (s == null)
			s = "";
		return s;
	}

}
