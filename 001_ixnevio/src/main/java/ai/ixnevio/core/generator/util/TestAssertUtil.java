/*
 * Builds the closing assertion and Mockito verification statements of a generated test. Result and
 * exception checks become Hamcrest assertThat statements: each method first registers the static
 * imports it needs on the shared TestOutputData, then appends to the caller's statement list.
 * getObjectNameForResultValue supplies the expected-value expression, either by reusing a variable
 * already declared on the path, matched by UUID, or by creating one through ObjectCreatorUtil.
 * Verification statements come from the path's VerifiedDependency list and are appended after the
 * given statements. getImportStatements derives the matching Mockito imports separately, from the
 * same access, type and count fields.
 */
package ai.ixnevio.core.generator.util;

import ai.ixnevio.core.common.util.CollectionsUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayReturnItemReflectionCallContent;
import ai.ixnevio.core.extractor.input.value.content.BuilderContent;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromNewInstance;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.extractor.input.value.content.StaticFieldReturnContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.TestAssertStatement;
import ai.ixnevio.core.generator.statements.TestImportStatement;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.statements.bean.AssertStateData;
import ai.ixnevio.core.generator.statements.bean.VerifiedDependencyStateData;
import ai.ixnevio.core.generator.statements.verify.VerifiedDependency;
import ai.ixnevio.core.generator.statements.verify.VerifiedDependencyType;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.generator.variables.GeneratorVariableHandlerUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.experimental.UtilityClass;

@UtilityClass
public class TestAssertUtil {


	/**
	 * Picks a strategy by content kind. RegularContent and NewInstanceContent always get a newly
	 * created object. The six derived kinds (method, static, builder and array-item returns) first
	 * try to reuse an existing variable. Any other content kind, including null content, leaves
	 * the result null. The lookup uses the pathOutputData argument, while creation uses the path
	 * data fetched from outputData by pathId.
	 */
	public static String getObjectNameForResultValue(PathOutputData pathOutputData,
            Value resultValue, String pathId,
            TestOutputData outputData) {
        String result = null;
        if (resultValue.getContent() instanceof RegularContent) {
            result = ObjectCreatorUtil.createObject(resultValue.getValueType(), resultValue.getGenericValueType(),
                    resultValue, outputData, pathId, outputData.getPathOutputData(pathId));

        } else if (resultValue.getContent() instanceof NewInstanceContent) {
            result = ObjectCreatorUtil.createObject(resultValue.getValueType(), resultValue.getGenericValueType(),
                    resultValue, outputData, pathId, outputData.getPathOutputData(pathId));

        } else if (resultValue.getContent() instanceof MethodReturnContentFromNewInstance ||
                resultValue.getContent() instanceof MethodReturnContentFromValue ||
                resultValue.getContent() instanceof StaticMethodReturnContent ||
                resultValue.getContent() instanceof StaticFieldReturnContent ||
                resultValue.getContent() instanceof BuilderContent ||
                resultValue.getContent() instanceof ArrayReturnItemReflectionCallContent) {
        	
            // Values produced by calls are reused by UUID, so the assertion refers to the same
            // variable the test already declared instead of building a second instance.
            final GeneratorVariable variable = GeneratorVariableHandlerUtil.getVariableByUuid(pathOutputData,
                    resultValue.getUuid());
            result = (variable == null) ? null : variable.getReferenceName();
            // Reached when no variable matches the UUID, or when the matched variable has no
            // reference name.
            if (result == null) {
                result = ObjectCreatorUtil.createObject(resultValue.getValueType(), resultValue.getGenericValueType(),
                        resultValue, outputData, pathId, outputData.getPathOutputData(pathId));
            }
        }
        return result;
    }
	
	/**
	 * Produces an assertion of the form assertThat(result, is(notNullValue())). The imports are
	 * registered on outputData so the generated file compiles.
	 */
	public static void addAssertResultNotNullStatement(TestOutputData outputData,
            List<TestStatement> statements, String resultVariableName) {
        //TODO: Everything is hard-coded as of now. Need to make the assert statements configurable
		ImportUtil.addStaticImportStatement("org.hamcrest.MatcherAssert", "assertThat", outputData);
        ImportUtil.addStaticImportStatement("org.hamcrest.Matchers", "is", outputData);
        ImportUtil.addStaticImportStatement("org.hamcrest.Matchers", "notNullValue", outputData);
        statements.add(new TestAssertStatement(
                new AssertStateData("assertThat", resultVariableName, "is(notNullValue())")));
    }
	
	/**
	 * Does nothing when the cause name is null, which happens when getObjectNameForResultValue
	 * could not resolve the cause value. The check compares runtime classes rather than using
	 * equality: for names expected and actual it yields actual.getCause() tested with
	 * is(instanceOf(expected.getClass())).
	 */
	public static void addAssertExceptionCauseStatement(List<TestStatement> statements,
            String objectNameForCauseException, TestOutputData outputData,
            String variableNameForActualObject) {
        if (Objects.nonNull(objectNameForCauseException)) {
            //TODO: Everything is hard-coded as of now. Need to make the assert statements configurable
			ImportUtil.addStaticImportStatement("org.hamcrest.MatcherAssert", "assertThat", outputData);
			ImportUtil.addStaticImportStatement("org.hamcrest.Matchers", "is", outputData);
            ImportUtil.addStaticImportStatement("org.hamcrest.core.IsInstanceOf", "instanceOf", outputData);
            statements.add(new TestAssertStatement(new AssertStateData("assertThat",
                    variableNameForActualObject.concat(".getCause()"),
                    "is(instanceOf(" + objectNameForCauseException + ".getClass()))")));
        }
    }
	
	/**
	 * Only an expected exception built by constructor (NewInstanceContent) is handled, and its
	 * constructor parameters decide the checks. Each message-like parameter adds a message
	 * assertion. A parameter named cause adds a cause assertion. The assertions follow parameter
	 * order, so a (message, cause) constructor yields message then cause.
	 */
	public static void addAssertExceptionMessageAndCauseStatements(Value resultValue, PathOutputData pathOutputData,
            List<TestStatement> statements, TestOutputData outputData,
            String variableNameForActualObject) {
        if (resultValue.getContent() != null) {
            if (resultValue.getContent() instanceof NewInstanceContent) {
                NewInstanceContent newInstanceContent = (NewInstanceContent) resultValue.getContent();
                // A constructor called without arguments gives nothing to compare, so no
                // assertions are added.
                if (newInstanceContent.getParameters().isEmpty()) {
                    return;
                }
                for (ParameterExercised parameterExercised : newInstanceContent.getParameters()) {
                    if (isParameterMessage(parameterExercised)) {
                        // The message check uses the whole expected exception built from
                        // resultValue, not the parameter value, so that object's getMessage()
                        // supplies the expected text.
                        final String objectNameForThrownException = getObjectNameForResultValue(pathOutputData,
                                resultValue, pathOutputData.getPathIdentifier(), outputData);
                        addAssertExceptionMessageStatement(objectNameForThrownException, statements, outputData,
                                variableNameForActualObject);
                    } else if ("cause".equals(parameterExercised.getName())) {
                        // The cause expression is resolved from the parameter's own value, which
                        // may reuse a declared variable when it came from a call.
                        final String objectNameForCauseException = getObjectNameForResultValue(pathOutputData,
                                parameterExercised.getValue(), pathOutputData.getPathIdentifier(), outputData);
                        addAssertExceptionCauseStatement(statements, objectNameForCauseException, outputData,
                                variableNameForActualObject);
                    }
                }
            }
        }
    }
	
	
	/**
	 * The value type must be String. Because && binds tighter than ||, the name then matches if it
	 * is exactly "s", or if it is non-null and starts with one of the prefixes. Examples:
	 * "message" and "messageText" match, "msg" does not, and a null name never matches.
	 */
	public static boolean isParameterMessage(ParameterExercised parameterExercised) {
        return TypeUtil.isString(parameterExercised.getValue().getValueType())
                && ("s".equals(parameterExercised.getName()) || parameterExercised.getName() != null
                        && (parameterExercised.getName().startsWith("message")
                                || parameterExercised.getName().startsWith("uniqueUuid")
                                || parameterExercised.getName().startsWith("uniqueRUuid")));
    }
	
	
	/**
	 * Compares the messages of the actual and the expected exception with equalTo, producing
	 * actual.getMessage() checked against equalTo(expected.getMessage()).
	 */
	public static void addAssertExceptionMessageStatement(String objectNameForThrownException,
            List<TestStatement> statements, TestOutputData outputData,
            String variableNameForActualObject) {
        //TODO: Everything is hard-coded as of now. Need to make the assert statements configurable
		ImportUtil.addStaticImportStatement("org.hamcrest.MatcherAssert", "assertThat", outputData);
        ImportUtil.addStaticImportStatement("org.hamcrest.Matchers", "equalTo", outputData);
        statements.add(new TestAssertStatement(new AssertStateData("assertThat",
                variableNameForActualObject.concat(".getMessage()"), "equalTo(" + objectNameForThrownException + ".getMessage())")));
    }
	
	/**
	 * Privately accessed dependencies produce no statement. The times string stays null, meaning a
	 * plain verify, unless the type calls for a count. AT_LEAST gives atLeast(n) except when isAny
	 * is set and n is 1 or less. MULTIPLE_TIMES gives times(n) only for n over 1. Traces:
	 * AT_LEAST, any, 1 gives null; AT_LEAST, not any, 1 gives "atLeast(1)"; MULTIPLE_TIMES with 3
	 * gives "times(3)".
	 */
	public static void verifiedDependencyToStatement(List<TestStatement> verifyStatements,
            VerifiedDependency verifiedDependency,
            TestOutputData outputData, PathOutputData pathOutputData) {
        String timesStr = null;
        if (verifiedDependency.isPrivateAccess()) {
            return;
        } else if (verifiedDependency.getType() == VerifiedDependencyType.AT_LEAST) {
            if (!verifiedDependency.isAny() || verifiedDependency.getTimes() > 1) {
                timesStr = "atLeast(" + verifiedDependency.getTimes() + ")";
            }
        } else if (verifiedDependency.getType() == VerifiedDependencyType.MULTIPLE_TIMES
                && verifiedDependency.getTimes() > 1) {
            timesStr = "times(" + verifiedDependency.getTimes() + ")";
        }

        // Static verifications carry the static flag and the class name obtained through
        // GeneratorClassUtil with outputData. Instance verifications pass false and a null class
        // name.
        if (verifiedDependency.isStaticAccess()) {
            final String className = GeneratorClassUtil
                    .extractClassNameForImport(verifiedDependency.getClassType(), outputData);
            verifyStatements.add(new TestAssertStatement(new VerifiedDependencyStateData(timesStr, true,
                    verifiedDependency.getObject(), verifiedDependency.getMethod(), verifiedDependency.getParameters(),
                    className, pathOutputData.getPathIdentifier())));
        } else {
            verifyStatements.add(new TestAssertStatement(
                    new VerifiedDependencyStateData(timesStr, false, verifiedDependency.getObject(),
                                    verifiedDependency.getMethod(), verifiedDependency.getParameters(),
                            null, pathOutputData.getPathIdentifier())));
        }
    }
	
	
	/**
	 * When both the statements and the dependencies are empty, the same list is returned
	 * untouched. Otherwise the verify statements, with private dependencies skipped, are joined
	 * after the given statements, so verifications always follow the assertions.
	 */
	public static List<TestStatement> verifiedDependencyStatements(PathOutputData pathOutputData,
            List<TestStatement> statements, TestOutputData outputData) {
        final List<VerifiedDependency> verifiedDependencies = pathOutputData.getVerifiedDependencies();

        if (statements.isEmpty() && verifiedDependencies.isEmpty()) {
            return statements;
        }

        List<TestStatement> verifyStatements = new ArrayList<>();

        for (VerifiedDependency verifiedDependency : verifiedDependencies) {
            verifiedDependencyToStatement(verifyStatements, verifiedDependency, outputData, pathOutputData);
        }

        return CollectionsUtil.joinLists(statements, verifyStatements);

    }
	
	/**
	 * Merges the per-dependency imports into one set, so a verify or times import needed by
	 * several dependencies is collected as one entry per equal TestImportStatement.
	 */
	public static Set<TestImportStatement> getImportStatementsForVerifiedDependency(List<VerifiedDependency> dependencies) {
        Set<TestImportStatement> set = new HashSet<>();
        for (VerifiedDependency dependency : dependencies) {
            Set<TestImportStatement> importStatements = getImportStatements(dependency);
            set.addAll(importStatements);
        }
        return set;
    }


    /**
     * The verify import is added only for non-static dependencies. atLeast is imported for every
     * AT_LEAST dependency. times is imported under the same MULTIPLE_TIMES-over-1 condition that
     * verifiedDependencyToStatement uses to emit times(n).
     */
    public static Set<TestImportStatement> getImportStatements(VerifiedDependency dependency) {
        Set<TestImportStatement> imports = new HashSet<>();
        if (!dependency.isStaticAccess()) {
            imports.add(new TestImportStatement("org.mockito.Mockito", "verify"));
        }
        if (dependency.getType() == VerifiedDependencyType.AT_LEAST) {
            imports.add(new TestImportStatement("org.mockito.Mockito", "atLeast"));
        } else if (dependency.getType() == VerifiedDependencyType.MULTIPLE_TIMES && dependency.getTimes() > 1) {
            imports.add(new TestImportStatement("org.mockito.Mockito", "times"));
        }
        return imports;
    }



}
