/*
 * Builds Hamcrest assertion statements and Mockito verification statements for one generated test
 * path. Most add methods first register the static imports they need through an ImportManager on
 * the shared TestOutputData, then append a NamedAssertStatement to a list the caller supplies.
 * resolveValueExpression turns a recorded Value into source text, which the exception assertions
 * use as their expected side. buildVerifications appends verify statements after the existing
 * assertions, and getDependencies lists the Mockito imports those statements rely on.
 */
package ai.ixnevio.core.generator.util;

import ai.ixnevio.core.common.util.CollectionsUtil;
import ai.ixnevio.core.common.util.MethodUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.BuilderContent;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromNewInstance;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.extractor.input.value.content.StaticFieldReturnContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.ImportStatement;
import ai.ixnevio.core.generator.statements.NamedAssertStatement;
import ai.ixnevio.core.generator.statements.Statement2;
import ai.ixnevio.core.generator.statements.bean.AssertStateData;
import ai.ixnevio.core.generator.statements.bean.VerifiedDependencyStateData;
import ai.ixnevio.core.generator.statements.verify.VerifiedDependency;
import ai.ixnevio.core.generator.statements.verify.VerifiedDependencyType;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.generator.variables.GeneratorVariables;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class AssertionStatements {

	private final ClassLoader classLoader;

	public AssertionStatements(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	/**
	 * Regular and new-instance content are always generated inline. For method-return,
	 * static-field, static-method and builder content, the path's variables are searched by the
	 * value's uuid first, and inline generation is used only when no variable matches. Any other
	 * content kind, including null content, returns null.
	 */
	public String resolveValueExpression(PathOutputData pathOutputData, Value value, String pathIdentifier,
			TestOutputData testOutputData) {

		ValueCodeGenerator valueCodeGenerator = new ValueCodeGenerator(classLoader);
		String expressionStr = null;

		if (value.getContent() instanceof RegularContent) {
			expressionStr = valueCodeGenerator.generateValue(value.getValueType(), value.getGenericValueType(), value,
					testOutputData, pathIdentifier, testOutputData.findPathOutput(pathIdentifier));
		} else if (value.getContent() instanceof NewInstanceContent) {
			expressionStr = valueCodeGenerator.generateValue(value.getValueType(), value.getGenericValueType(), value,
					testOutputData, pathIdentifier, testOutputData.findPathOutput(pathIdentifier));
		} else if (value.getContent() instanceof MethodReturnContentFromNewInstance
				|| value.getContent() instanceof MethodReturnContentFromValue
				|| value.getContent() instanceof StaticMethodReturnContent
				|| value.getContent() instanceof StaticFieldReturnContent
				|| value.getContent() instanceof BuilderContent) {
			// findByUuid returns null for a null uuid, so values without a uuid always fall
			// through to inline generation.
			GeneratorVariable generatorVariable = GeneratorVariables.findByUuid(pathOutputData, value.getUuid());
			expressionStr = generatorVariable == null ? null : generatorVariable.getReferenceName();
			if (expressionStr == null) {
				expressionStr = valueCodeGenerator.generateValue(value.getValueType(), value.getGenericValueType(),
						value, testOutputData, pathIdentifier, testOutputData.findPathOutput(pathIdentifier));
			}
		}
		return expressionStr;
	}

	/**
	 * The statement is built from the method name assertThat, the target expression and the
	 * matcher text is(notNullValue()), which is why all three Hamcrest imports are registered
	 * first.
	 */
	public void addNotNullAssertion(TestOutputData testOutputData,
            List<Statement2> assertStatements, final String targetExpressionStr){
        ImportManager importManager = new ImportManager(classLoader);
		importManager.addStatement("org.hamcrest.MatcherAssert", "assertThat", testOutputData);
		importManager.addStatement("org.hamcrest.Matchers", "is", testOutputData);
		importManager.addStatement("org.hamcrest.Matchers", "notNullValue", testOutputData);

        assertStatements.add(new NamedAssertStatement(new AssertStateData("assertThat", targetExpressionStr, "is(notNullValue())")));
    }


	/**
	 * The second argument is an expression for a cause instance, not a type name: callers pass a
	 * resolved value expression, and the matcher compares target.getCause() against
	 * isA(expression.getClass()). When it is null, no statement is added, but the isA import has
	 * already been registered.
	 */
	public void addCauseTypeAssertion(List<Statement2> assertStatements, String causedByTypeName,
			TestOutputData testOutputData, final String target) {

		ImportManager importManager = new ImportManager(classLoader);
		importManager.addStatement("org.hamcrest.Matchers", "isA", testOutputData);
		if (Objects.nonNull(causedByTypeName)) {
			assertStatements.add(new NamedAssertStatement(
					new AssertStateData("assertThat", target.concat(".getCause()"), "isA(" + causedByTypeName + ".getClass())")));
		}

	}

	/**
	 * Only exceptions built through a constructor produce assertions. Each constructor parameter
	 * named message or s adds a message assertion, and each parameter named cause adds a cause
	 * assertion. Other parameter names, other content kinds and null content add nothing.
	 */
	public void addExceptionAssertions(Value value, PathOutputData pathOutputData, List<Statement2> assertStatements,
			TestOutputData testOutputData, String target) {

		if (value.getContent() == null) {
			return;
		}
		if (value.getContent() instanceof NewInstanceContent newInstanceContent) {
			if (newInstanceContent.getParameters().isEmpty()) {
				return;
			}
			for (ParameterExercised parameterExercised : newInstanceContent.getParameters()) {
				if ("message".equals(parameterExercised.getName()) || "s".equals(parameterExercised.getName())) {
					// The whole exception value is resolved here, not the parameter's value, so
					// the expected side becomes the exception expression's own getMessage().
					addMessageAssertion(
							resolveValueExpression(pathOutputData, value, pathOutputData.getPathIdentifier(), testOutputData),
							assertStatements, testOutputData, target);
				} else if ("cause".equals(parameterExercised.getName())) {
					// For the cause, the parameter's own value is resolved, so the type check runs
					// against the instance that was passed as the cause.
					addCauseTypeAssertion(assertStatements,
							resolveValueExpression(pathOutputData, parameterExercised.getValue(),
									pathOutputData.getPathIdentifier(), testOutputData),
							testOutputData, target);
				}

			}
		}

	}

	/**
	 * The value argument is an expression for the expected exception, and the check is equality
	 * between target.getMessage() and value.getMessage().
	 */
	public void addMessageAssertion(String value, List<Statement2> assertStatements, TestOutputData testOutputData,
			String target) {
		ImportManager importManager = new ImportManager(classLoader);
		importManager.addStatement("org.hamcrest.MatcherAssert", "assertThat", testOutputData);
		importManager.addStatement("org.hamcrest.Matchers", "equalTo", testOutputData);
		assertStatements
				.add(new NamedAssertStatement(new AssertStateData("assertThat", target.concat(".getMessage()"), "equalTo(" + value + ".getMessage())")));

	}

	/**
	 * Turns one verified dependency into a verify statement. The value from getExpectedCount is
	 * checked with MethodUtil for private and static access: private dependencies produce no
	 * statement, and static ones also carry the owner's resolved type name.
	 */
	public void addVerification(List<Statement2> statements,
							 VerifiedDependency verifiedDependency,
							 TestOutputData testOutputData,
							 PathOutputData pathOutputData) {
		TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);

		// Dependencies with private access are not verified
		if (MethodUtil.isPrivateAccess(verifiedDependency.getExpectedCount())) {
			return;
		}

		// A null bodyValue means no count argument is written. For example, AT_LEAST with count 3
		// gives atLeast(3), MULTIPLE_TIMES with count 1 gives null, and MULTIPLE_TIMES with count
		// 2 gives times(2). Any other type also stays null.
		String bodyValue = null;
		if (verifiedDependency.getType() == VerifiedDependencyType.AT_LEAST) {
			if (verifiedDependency.isRequired() && verifiedDependency.getCount() <= 1) {
				// No need to explicitly provide can be omitted default is atLeastOne()
			} else {
				bodyValue = "atLeast(" + verifiedDependency.getCount() + ")";
			}
		} else if (verifiedDependency.getType() == VerifiedDependencyType.MULTIPLE_TIMES) {
			if (verifiedDependency.getCount() > 1) {
				bodyValue = "times(" + verifiedDependency.getCount() + ")";
			}
		}

		// The boolean argument marks static access. Only the static branch resolves the owner's
		// type name, and the non-static branch passes null for it.
		if (!MethodUtil.isStaticAccess(verifiedDependency.getExpectedCount())) {
			statements.add(new NamedAssertStatement(new VerifiedDependencyStateData(bodyValue,
					false,
					verifiedDependency.getName(),
					verifiedDependency.getMethod(),
					verifiedDependency.getDescriptor(),
					null,
					pathOutputData.getPathIdentifier())));

		} else {

			String typeName = typeNameResolver.resolveTypeName(
					verifiedDependency.getOwner(),
					testOutputData);

			statements.add(new NamedAssertStatement(new VerifiedDependencyStateData(bodyValue,
					true,
					verifiedDependency.getName(),
					verifiedDependency.getMethod(),
					verifiedDependency.getDescriptor(),
					typeName,
					pathOutputData.getPathIdentifier())));
		}
	}

	/**
	 * If there are no assertions and no verified dependencies, the input list itself is returned.
	 * Otherwise CollectionsUtil.joinLists combines them with the assertions first and the verify
	 * statements after. Private-access dependencies contribute nothing to that second part.
	 */
	public List<Statement2> buildVerifications(PathOutputData pathOutputData,
								  List<Statement2> statements,
								  TestOutputData testOutputData) {
		List<VerifiedDependency> verifications = pathOutputData.getVerifiedDependencies();
		if (statements.isEmpty() && verifications.isEmpty()) {
			return statements; // Early exit if no assertions or verifications
		}

		List<Statement2> verifyStatements = new ArrayList<>();
		for (VerifiedDependency verifiedDependency : verifications) {
			addVerification(verifyStatements, verifiedDependency, testOutputData, pathOutputData);
		}
		return CollectionsUtil.joinLists(statements, verifyStatements);
	}

	/**
	 * Merges the imports of every dependency into one HashSet, so repeated imports collapse as far
	 * as ImportStatement's equality allows.
	 */
	public Set<ImportStatement> collectDependencies(List<VerifiedDependency> verifiedDependencies) {
		Set<ImportStatement> dependencies = new HashSet<>();
		for (VerifiedDependency verifiedDependency : verifiedDependencies) {
			dependencies.addAll(getDependencies(verifiedDependency));
		}
		return dependencies;
	}

	/**
	 * Mirrors the choices in addVerification. verify is imported only for non-static access.
	 * atLeast is imported for every AT_LEAST dependency whatever its count. times is imported only
	 * when the count is above 1, which is the same condition addVerification uses to write
	 * times(n).
	 */
	public Set<ImportStatement> getDependencies(VerifiedDependency dependency) {
		Set<ImportStatement> dependencies = new HashSet<>();
		if (!MethodUtil.isStaticAccess(dependency.getExpectedCount())) {
			dependencies.add(new ImportStatement(classLoader,"org.mockito.Mockito", "verify"));
		}
		if (dependency.getType() == VerifiedDependencyType.AT_LEAST) {
			dependencies.add(new ImportStatement(classLoader,"org.mockito.Mockito", "atLeast"));
		} else if (dependency.getType() == VerifiedDependencyType.MULTIPLE_TIMES
				&& dependency.getCount() > 1) {
			dependencies.add(new ImportStatement(classLoader,"org.mockito.Mockito", "times"));
		}
		return dependencies;
	}
}
