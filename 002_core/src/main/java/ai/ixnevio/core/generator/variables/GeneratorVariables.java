/*
 * Static helpers over a path's generator variable list, which is read from PathOutputData on each
 * call, so additions show up in later lookups on the same path. addMockedVariable and addVariable
 * append without a duplicate check, and lookups return the first match in insertion order, so the
 * earliest entry with a given uuid wins.
 */
package ai.ixnevio.core.generator.variables;

import ai.ixnevio.core.generator.beans.PathOutputData;

import java.util.List;
import java.util.Objects;

public final class GeneratorVariables {

	private GeneratorVariables() {
		// This is a utility class and cannot be instantiated
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

	public static void addMockedVariable(PathOutputData pathOutputData, String uuid, String mockType, String variableName,
										 String referenceName, boolean ignoreNumberOfCalls, boolean inOrder) {

		MockedVariable variable = createMockedVariable(mockType, variableName, referenceName, uuid, ignoreNumberOfCalls, inOrder);

		getVariables(pathOutputData).add(variable);

	}

	public static MockedVariable createMockedVariable(String mockType, String variableName, String referenceName,
													  String uuid, boolean ignoreNumberOfCalls, boolean inOrder) {
		return new MockedVariable(mockType, variableName, referenceName, uuid, ignoreNumberOfCalls, inOrder);
	}

	public static void addVariable(PathOutputData pathOutputData, String uuid, String referenceName) {
		getVariables(pathOutputData).add(new ExistingVariable(referenceName, uuid));
	}

	/**
	 * Returns null when no variable has this uuid, and also when the uuid is null.
	 */
	public static String getReferenceName(PathOutputData pathOutputData, String uuid) {
		GeneratorVariable var = findByUuid(pathOutputData, uuid);
		return var != null ? var.getReferenceName() : null;
	}

	/**
	 * A null uuid returns null without scanning, so a variable stored with a null uuid can never
	 * be found by uuid.
	 */
	public static GeneratorVariable findByUuid(PathOutputData pathOutputData, String uuid) {
		if (uuid == null) {
			return null;
		}
		return getVariables(pathOutputData).stream()
				.filter(generatorVariable -> Objects.equals(generatorVariable.getUuid(), uuid))
				.findFirst()
				.orElse(null);
	}

	public static List<GeneratorVariable> getVariables(PathOutputData pathOutputData) {
		return pathOutputData.getGeneratorVariables();
	}

}
