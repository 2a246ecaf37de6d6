/*
 * Builds the JUnit 5 assertions for each test path that has a result parameter and no TestNG
 * expected-exception entry. processPath asserts the result, adds state-verification asserts, and
 * merges in verified-dependency asserts and their comments. It then hands the list to assertAll,
 * which wraps it in one assertAll statement appended to the path; subclasses override assertAll to
 * change that grouping. Exception results are checked by a not-null assert plus message and cause
 * asserts.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.TestAssertStatement;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.statements.bean.AssertAllStateData;
import ai.ixnevio.core.generator.util.ImportUtil;
import ai.ixnevio.core.generator.util.StatementUtil;
import ai.ixnevio.core.generator.util.TestAssertUtil;
import ai.ixnevio.core.generator.variables.GeneratorVariableHandlerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.apache.commons.collections4.CollectionUtils;

public class SpecificAssertStatementJUnit5Handler extends SpecificAssertStatementJUnit4Handler {

    @Override
    public void process(TestGenerationData inputData, TestOutputData outputData) {
        for(MethodLevelGenerationData methodLevelGenerationData : inputData.getClassLevelGenerationData().getMethodLevelGenerationData()) {
            for(PathInputLevelGenerationData data: methodLevelGenerationData.getPathInputLevelGenerationData()) {
                PathInputParameters pathInputParameters = data.getInput();
                InputParameter resultParameter = pathInputParameters.findResultParameter();
                // A path with no result parameter is skipped, and later paths and methods are
                // still processed.
                if (resultParameter == null)
                    continue;

                // Paths recorded in the TestNG exceptions map are skipped entirely, so no assert
                // of any kind is generated for them.
                if(outputData.getTestngExceptionsThrownByPath().containsKey(data.getPathIdentifier()))
                    continue;


                processPath(inputData, outputData, data, pathInputParameters, resultParameter);
            }
        }
    }

    private void processPath(TestGenerationData inputData, TestOutputData outputData, PathInputLevelGenerationData data, PathInputParameters pathInputParameters, InputParameter resultParameter) {
        PathOutputData pathOutputData = outputData.getPathOutputData(data);
        Value resultValue = resultParameter.getValue();
        final String methodReturnType = data.getMethodReturnType();
        // Null when no variable is registered for the result value's uuid on this path, which
        // selects the value-based assert below.
        String referenceName = GeneratorVariableHandlerUtil.getVariableName(pathOutputData, resultValue.getUuid());

        List<TestStatement> statements = new ArrayList<>();

        // Example: a void method whose path result is an EXCEPTION still gets a result assert,
        // while a void method with a plain result gets only the state-verification and dependency
        // asserts.
        if (!TypeUtil.isVoid(methodReturnType) || resultValue.getIxnevioType() == IxnevioType.EXCEPTION) {
            if(referenceName != null) {
                generateAssertResultReference(outputData, referenceName, statements);
            } else {
                // Without a named reference, the value is asserted under the name result, using
                // the method return type.
                generateAssertForValue(outputData, pathOutputData, resultValue, statements,
                        "result", methodReturnType);
            }
        }

        generateAssertForStateVerification(inputData, outputData, pathInputParameters, pathOutputData, statements, methodReturnType);

        // Must follow the result and state asserts, since it builds the final list from those
        // statements and the path's verified dependencies; comments are attached before grouping
        // so assertAll can collect them.
        List<TestStatement> allAssertStatements = TestAssertUtil.verifiedDependencyStatements(pathOutputData, statements, outputData);
        StatementUtil.addAssertComment(allAssertStatements);

        assertAll(outputData, pathOutputData, allAssertStatements);

        // Imports needed by the verified dependency asserts
        outputData.getTestImportStatementSet().addAll(TestAssertUtil.getImportStatementsForVerifiedDependency(pathOutputData.getVerifiedDependencies()));
    }

    /**
     * Wraps all assert statements of a path in a single assertAll statement.
     * @param outputData
     * @param pathOutputData
     * @param allAssertStatements
     */
    protected void assertAll(TestOutputData outputData, PathOutputData pathOutputData, List<TestStatement> allAssertStatements) {
        // An empty list adds neither the import nor a statement.
        if(CollectionUtils.isNotEmpty(allAssertStatements)) {
            ImportUtil.addStaticImportStatement("org.junit.jupiter.api.Assertions", "assertAll", outputData);

            // Non-null comments of the grouped asserts are joined one per line and become the
            // comment of the single assertAll statement; with none, the joined comment is an empty
            // string.
            final StringJoiner commentsJoiner = new StringJoiner("\n");
            allAssertStatements.stream()
                    .filter(testStatement -> testStatement.getComment() != null)
                    .forEach(testStatement ->
                            commentsJoiner.add(testStatement.getComment())
                    );

            pathOutputData.getPathLevelStatements().add(new TestAssertStatement(
                    new AssertAllStateData(allAssertStatements),
                    commentsJoiner.toString()));
        }
    }

    @Override
    protected void generateAssertExceptionThrown(TestOutputData outputData, PathOutputData pathOutputData, Value resultValue, List<TestStatement> statements, String resultVariableName) {
        // Overrides the inherited exception assert by asserting the result variable is non-null
        // and then checking its message and cause.
        TestAssertUtil.addAssertResultNotNullStatement(outputData, statements, resultVariableName);
        TestAssertUtil.addAssertExceptionMessageAndCauseStatements(resultValue, pathOutputData, statements, outputData, resultVariableName);
    }
}
