/*
 * Changes AssertionGenerator so each path's assertions are wrapped in a single JUnit 5 assertAll
 * statement. Exception results are asserted instead of skipped. process follows the parent's flow
 * but hands the built verifications to assertAllStatements rather than adding them one by one. The
 * assertObjectValue override supplies the not-null and exception assertions that the parent leaves
 * empty.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.NamedAssertStatement;
import ai.ixnevio.core.generator.statements.Statement2;
import ai.ixnevio.core.generator.statements.bean.AssertAllStateData;
import ai.ixnevio.core.generator.util.AssertionStatements;
import ai.ixnevio.core.generator.util.ImportManager;
import ai.ixnevio.core.generator.util.StatementCommentHelper;
import ai.ixnevio.core.generator.variables.GeneratorVariables;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.commons.collections4.CollectionUtils;

public class JUnitAssertionGenerator extends AssertionGenerator {

    public JUnitAssertionGenerator(ClassLoader classLoader) {
        super(classLoader);
    }

    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        AssertionStatements assertionStatements = new AssertionStatements(classLoader);
        for (PathInputLevelGenerationData pathInputData : testGenerationData.getPathInputLevelGenerationData()) {
            PathInputParameters parameters = pathInputData.getInput();
            InputParameter resultParameter = parameters.findResultParameter();
            if (resultParameter == null) {
                // A path without a result parameter is skipped; later paths are still processed.
                continue;
            }
            PathOutputData pathOutputData = testOutputData.findPathOutputByIdentifier(pathInputData);
            Value value = resultParameter.getValue();
            String methodReturnType = pathInputData.getMethodReturnType();

            String valueReference = GeneratorVariables.getReferenceName(pathOutputData, value.getUuid());
            List<Statement2> statements = new ArrayList<>();
            // Unlike the parent, this branch has no exception check. An EXCEPTION result reaches
            // assertValue, which routes it to the overridden assertObjectValue.
            if (valueReference != null) {
                assertEqualToString(testOutputData, valueReference, statements, "result");
            } else {
                assertValue(testOutputData, pathOutputData, value, statements, "result", methodReturnType);
            }
            assertStateVerifications(testGenerationData, testOutputData, parameters,
                    pathOutputData, statements, methodReturnType);

            List<Statement2> assertionGeneratedStatements = assertionStatements
                    .buildVerifications(pathOutputData, statements, testOutputData);
            StatementCommentHelper.addAssertComment(assertionGeneratedStatements);
            // The built statements are not added individually. They go only inside the assertAll
            // wrapper created below.
            assertAllStatements(testOutputData, pathOutputData, assertionGeneratedStatements);
            Set<String> dependencies = assertionStatements.collectDependencies(pathOutputData.getVerifiedDependencies());
            testOutputData.getTestImportStatementSet().addAll(dependencies);
        }
    }

    private void assertAllStatements(TestOutputData testOutputData, PathOutputData pathOutputData,
            List<Statement2> assertionGeneratedStatements) {
        ImportManager importManager = new ImportManager(classLoader);
        if (CollectionUtils.isNotEmpty(assertionGeneratedStatements)) {
            importManager.addStatement("org.junit.jupiter.api.Assertions", "assertAll", testOutputData);
            StringJoiner comment = new StringJoiner("\n");
            assertionGeneratedStatements.stream().filter(stmt -> stmt.getComment() != null)
                    .forEach(t -> comment.add(t.getComment()));
            NamedAssertStatement statement = new NamedAssertStatement(
                    new AssertAllStateData(assertionGeneratedStatements), comment.toString());
            pathOutputData.getPathLevelStatements().add(statement);
        }
    }

    /**
     * For exception results, a not-null assertion on actual comes first, then the
     * exception-specific assertions from AssertionStatements, in that order.
     */
    @Override
    protected void assertObjectValue(TestOutputData testOutputData, PathOutputData pathOutputData, Value value,
            List<Statement2> statements, String actual) {
        AssertionStatements assertionStatements = new AssertionStatements(classLoader);
        assertionStatements.addNotNullAssertion(testOutputData, statements, actual);
        assertionStatements.addExceptionAssertions(value, pathOutputData, statements, testOutputData, actual);
    }
}
