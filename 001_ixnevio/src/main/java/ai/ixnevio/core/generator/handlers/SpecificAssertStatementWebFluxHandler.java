/*
 * Adds the assert stage of WebFlux controller tests. For every path it builds one
 * TestAssertStatement around an ObjectCallWebFluxAssertStateData, appending entries in sequence.
 * The status check comes first, using the status stored by the act stage's
 * ObjectCreationTestStatement. Mono results then get a body class and equality check, while Flux
 * results get a StepVerifier chain with one expectNext per expected element. The statements pass
 * through TestAssertUtil together with the path's verified dependencies, receive an assert comment
 * and are appended to the path, and the dependency imports go into the test's import set.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.ObjectCreationTestStatement;
import ai.ixnevio.core.generator.statements.TestAssertStatement;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.statements.bean.AssertStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectCallWebFluxAssertStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectCallWebFluxStateData;
import ai.ixnevio.core.generator.statements.bean.StateData;
import ai.ixnevio.core.generator.util.ImportUtil;
import ai.ixnevio.core.generator.util.ObjectCreatorUtil;
import ai.ixnevio.core.generator.util.StatementUtil;
import ai.ixnevio.core.generator.util.TestAssertUtil;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.generator.variables.GeneratorVariableHandlerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.assertj.core.util.Strings;

public class SpecificAssertStatementWebFluxHandler extends ClassDataHandler {

    @Override
    public void process(TestGenerationData inputData, TestOutputData outputData) {

        for (MethodLevelGenerationData methodLevelGenerationData : inputData.getClassLevelGenerationData().getMethodLevelGenerationData()) {
            for (PathInputLevelGenerationData data : methodLevelGenerationData.getPathInputLevelGenerationData()) {
                PathInputParameters pathInputParameters = data.getInput();
                PathOutputData pathOutputData = outputData.getPathOutputData(data);
                List<TestStatement> statements = new ArrayList<>();
                // Each path's result parameter supplies the value that decides which assertions
                // follow the status check.
                InputParameter resultParameter = pathInputParameters.findResultParameter();
                Value resultValue = resultParameter.getValue();
                generateAssertWebFluxTestTemplate(resultValue, statements, pathOutputData, outputData);
                List<TestStatement> allAssertStatements = TestAssertUtil.verifiedDependencyStatements(pathOutputData, statements, outputData).stream().toList();
                StatementUtil.addAssertComment(allAssertStatements);
                pathOutputData.getPathLevelStatements().addAll(allAssertStatements);
                outputData.getTestImportStatementSet().addAll(TestAssertUtil.getImportStatementsForVerifiedDependency(pathOutputData.getVerifiedDependencies()));
            }
        }
    }

    /**
     * The status pair, expectStatus followed by the matcher name, is always added. A VOID result
     * stops there, and result types other than Mono or Flux get nothing more either.
     */
    private void generateAssertWebFluxTestTemplate(Value resultValue, List<TestStatement> statements, PathOutputData pathOutputData, TestOutputData outputData) {
        ObjectCallWebFluxAssertStateData objectCallWebfluxAssertStateData = new ObjectCallWebFluxAssertStateData();
        statements.add(new TestAssertStatement(objectCallWebfluxAssertStateData));
        objectCallWebfluxAssertStateData.getStatements().add(new AssertStateData("expectStatus"));

        String responseStatus = getExpectedResponseStatus(pathOutputData);
        objectCallWebfluxAssertStateData.getStatements().add(new AssertStateData(responseStatus));

        if (resultValue.getIxnevioType() == IxnevioType.VOID) {
            return;
        }

        if (Objects.equals(resultValue.getValueType(), "reactor.core.publisher.Mono")) {
            addMonoWebFluxAssertStatements(resultValue, pathOutputData, outputData, objectCallWebfluxAssertStateData);
        } else if (Objects.equals(resultValue.getValueType(), "reactor.core.publisher.Flux")) {
            addFluxWebFluxAssertStatements(resultValue, pathOutputData, outputData, objectCallWebfluxAssertStateData);
        }
    }

    /**
     * Searches only the ObjectCreationTestStatement entries already on the path, and the first one
     * holding ObjectCallWebFluxStateData wins. When none is present, for example because the
     * act-stage handler has not run yet, the default isOk is used.
     */
    private String getExpectedResponseStatus(PathOutputData pathOutputData) {
        List<StateData> stateDataList = pathOutputData.getPathLevelStatements().stream()
                .filter(ObjectCreationTestStatement.class::isInstance)
                .map(TestStatement::getStateData).toList();

        ObjectCallWebFluxStateData objectCallWebfluxStateData = (ObjectCallWebFluxStateData) stateDataList.stream().filter(ObjectCallWebFluxStateData.class::isInstance).findFirst().orElse(null);
        return objectCallWebfluxStateData == null ? "isOk" : objectCallWebfluxStateData.getExpectedResponseStatus();
    }

    /**
     * Adds the StepVerifier import and a returnResult entry with the element class, so a generic
     * type Item gives Item.class. A MOCK result ends after returnResult, with no element checks.
     */
    private void addFluxWebFluxAssertStatements(Value resultValue, PathOutputData pathOutputData, TestOutputData outputData, ObjectCallWebFluxAssertStateData objectCallWebfluxAssertStateData) {
        ImportUtil.addImportStatement("reactor.test.StepVerifier", outputData);
        objectCallWebfluxAssertStateData.getStatements().add(new AssertStateData("returnResult", resultValue.getGenericValueType() + ".class"));

        if (resultValue.getIxnevioType() == IxnevioType.MOCK) {
            return;
        }

        extractGetResponseBodyStatement(objectCallWebfluxAssertStateData);

        // Expected elements come only from static method return content. For any other content the
        // chain goes straight from the StepVerifier conversion to expectComplete and verify.
        if (resultValue.getContent() instanceof StaticMethodReturnContent staticMethodReturnContent) {
            staticMethodReturnContent.getParameterValues().forEach(value -> updateExpectedValue(value, objectCallWebfluxAssertStateData, pathOutputData, outputData));
        }
        extractVerifyStatement(objectCallWebfluxAssertStateData);
    }

    /**
     * A collection parameter expands to one expectNext per element, so a three-element list yields
     * three entries. Any other parameter yields a single expectNext.
     */
    private void updateExpectedValue(Value parameterValue, ObjectCallWebFluxAssertStateData objectCallWebfluxAssertStateData, PathOutputData pathOutputData, TestOutputData outputData) {
        if (parameterValue.getContent() instanceof CollectionContent collectionContent) {
            collectionContent.getValues().forEach(value -> objectCallWebfluxAssertStateData.getStatements().add(new AssertStateData("expectNext", getVariableName(pathOutputData, value, outputData))));
        } else {
            objectCallWebfluxAssertStateData.getStatements().add(new AssertStateData("expectNext", getVariableName(pathOutputData, parameterValue, outputData)));
        }
    }

    /**
     * Called after the expectNext entries, so the completion check and verify follow them in the
     * sequence.
     */
    private static void extractVerifyStatement(ObjectCallWebFluxAssertStateData objectCallWebfluxAssertStateData) {
        objectCallWebfluxAssertStateData.getStatements().add(new AssertStateData("expectComplete"));
        objectCallWebfluxAssertStateData.getStatements().add(new AssertStateData("verify"));
    }

    /**
     * Converts the response body into a StepVerifier through as(StepVerifier::create); the
     * expectNext entries are added after this.
     */
    private static void extractGetResponseBodyStatement(ObjectCallWebFluxAssertStateData objectCallWebfluxAssertStateData) {
        objectCallWebfluxAssertStateData.getStatements().add(new AssertStateData("getResponseBody"));
        objectCallWebfluxAssertStateData.getStatements().add(new AssertStateData("as", "StepVerifier::create"));
    }

    /**
     * Expects one body of the generic class and compares it with Objects.equals against the
     * expected value's variable or literal, which is why the Objects import is added.
     */
    private void addMonoWebFluxAssertStatements(Value resultValue, PathOutputData pathOutputData, TestOutputData outputData, ObjectCallWebFluxAssertStateData objectCallWebfluxAssertStateData) {
        objectCallWebfluxAssertStateData.getStatements().add(new AssertStateData("expectBody", resultValue.getGenericValueType() + ".class"));
        String variableName = getVariableName(pathOutputData, resultValue, outputData);
        ImportUtil.addImportStatement("java.util.Objects", outputData);
        objectCallWebfluxAssertStateData.getStatements().add(new AssertStateData("value", Strings.concat("body -> Objects.equals(body, ", variableName ,")")));
    }

    /**
     * Reuses the variable already declared for this value's uuid on the path. Otherwise it falls
     * back to the text that ObjectCreatorUtil.convertValue produces for the value.
     */
    private String getVariableName(PathOutputData pathOutputData, Value value, TestOutputData outputData) {
        GeneratorVariable variableByUuid = GeneratorVariableHandlerUtil.getVariableByUuid(pathOutputData, value.getUuid());
        String variableName;
        if (variableByUuid != null) {
            variableName = variableByUuid.getReferenceName();
        } else {
            variableName = ObjectCreatorUtil.convertValue(value, false, outputData, pathOutputData);
        }
        return variableName;
    }
}
