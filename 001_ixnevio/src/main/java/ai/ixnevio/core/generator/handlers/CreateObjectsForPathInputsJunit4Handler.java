/*
 * Rewrites each path's act-stage statements into JUnit 4 form. processPath collects the act
 * statements already on the path, including those nested inside an expected-exception act, and
 * handles each one. A plain object call is re-rendered as a call statement that may assign
 * "result". An expected-exception act becomes ExpectedException rule expectations built with
 * thrown.expect, thrown.expectMessage and thrown.expectCause. The replacements are appended to the
 * path's list and the collected originals are removed afterwards, so the act statements end up at
 * the end of the list.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.statements.AssertExceptionThrownJunit4Statement;
import ai.ixnevio.core.generator.statements.ObjectCreationTestStatement;
import ai.ixnevio.core.generator.statements.TestActStatement;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.statements.bean.ActExceptionExpectedJUnit4StateData;
import ai.ixnevio.core.generator.statements.bean.AssertExceptionThrownJunit4StateData;
import ai.ixnevio.core.generator.statements.bean.ObjectCallDefaultTestJunitStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectCallStatementJunitDefaultStateData;
import ai.ixnevio.core.generator.util.GeneratorClassUtil;
import ai.ixnevio.core.generator.util.ImportUtil;
import ai.ixnevio.core.generator.util.InputParamUtil;
import ai.ixnevio.core.generator.util.RenderUtil;
import ai.ixnevio.core.generator.util.StatementUtil;
import ai.ixnevio.core.generator.util.TestAssertUtil;
import ai.ixnevio.core.generator.variables.GeneratorVariableHandlerUtil;
import ai.ixnevio.core.parser.asm.metadata.MethodParameterMetadata;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CreateObjectsForPathInputsJunit4Handler extends ClassDataHandler {

    @Override
    public void process(TestGenerationData inputData, TestOutputData outputData) {
        for (MethodLevelGenerationData methodLevelGenerationData : inputData.getClassLevelGenerationData()
                .getMethodLevelGenerationData()) {
            for (PathInputLevelGenerationData data : methodLevelGenerationData
                    .getPathInputLevelGenerationData()) {
                PathInputParameters pathInputParameters = data.getInput();
                processPath(pathInputParameters, outputData, methodLevelGenerationData);
            }
        }
    }

    private void processPath(PathInputParameters pathInputParameters, TestOutputData outputData,
                             MethodLevelGenerationData methodLevelGenerationData) {
        // Gets the per-path output data, method inputs, method parameters and overload flag that
        // the steps below share.
        PathLevelDataForHandlers pathLevelDataForHandlers = InputParamUtil
                .getDataForHandlersAtPathLevel(
                        outputData, methodLevelGenerationData, pathInputParameters);
        // The act statements are gathered into a separate list for two reasons. The second loop
        // can then append to the live statement list without iterating over it. The list also
        // records exactly what removeAll must delete at the end.
        List<TestStatement> actStatements = new ArrayList<>();
        for (TestStatement pathLevelStatement : pathLevelDataForHandlers.getPathOutputData()
                .getPathLevelStatements()) {
            if (pathLevelStatement instanceof TestActStatement actStatement) {
                actStatements.add(actStatement);
                // Calls nested inside an expected-exception act are pulled out as well. Each is
                // then re-rendered as a top-level call statement.
                if (actStatement.getStateData() instanceof ActExceptionExpectedJUnit4StateData stateData) {
                    actStatements.addAll(stateData.getStatements());
                }
            }
        }
        // A nested call comes right after its wrapper in actStatements. The thrown.expect lines
        // are therefore appended before the call, which JUnit 4's ExpectedException needs, because
        // expectations must be set before the throwing call runs.
        for (TestStatement pathLevelStatement : actStatements) {
            // A new list is created for each statement, and only processException fills it. For an
            // object call, the addAll below adds nothing.
            List<TestStatement> assertExceptionThrown = new ArrayList<>();
            // An act statement whose state data matches neither branch gets no replacement, yet
            // the removeAll below still deletes it.
            if (pathLevelStatement.getStateData() instanceof ObjectCallStatementJunitDefaultStateData stateData) {
                processObjectCallStatement(pathInputParameters, methodLevelGenerationData,
                        pathLevelDataForHandlers, stateData, outputData);
            } else if (pathLevelStatement.getStateData() instanceof ActExceptionExpectedJUnit4StateData) {
                processException(pathInputParameters, pathLevelDataForHandlers,
                        assertExceptionThrown, outputData);
            }
            pathLevelDataForHandlers.getPathOutputData().getPathLevelStatements()
                    .addAll(assertExceptionThrown);
        }
        // The originals are removed only after all replacements are appended. Nested statements
        // that were never in the top-level list are not affected.
        pathLevelDataForHandlers.getPathOutputData().getPathLevelStatements()
                .removeAll(actStatements);
    }

    private void processException(PathInputParameters pathInputParameters,
                                  PathLevelDataForHandlers pathLevelDataForHandlers,
                                  List<TestStatement> assertExceptionThrown,
                                  TestOutputData outputData) {
        // If the path records no result exception, no expectation is added at all.
        InputParameter resultException = pathInputParameters.findResultParameterException();
        if (resultException != null) {
            String exceptionCauseType = resultException.getValue().getValueType();
            // The exception type is imported so that its short name can be used. For example,
            // java.io.IOException gives the pair "thrown.expect" and "IOException.class".
            ImportUtil.addImportStatement(exceptionCauseType,
                    outputData);
            String shortExceptionType = GeneratorClassUtil.extractClassNameForImport(
                    exceptionCauseType, outputData);
            assertExceptionThrown.add(new AssertExceptionThrownJunit4Statement(
                    new AssertExceptionThrownJunit4StateData(
                            "thrown.expect",
                            shortExceptionType
                                    + ".class")));
            // Message and cause expectations are only considered when the exception was built by a
            // constructor with at least one recorded argument.
            if (resultException.getValue().getContent() != null &&
                    resultException.getValue()
                            .getContent() instanceof NewInstanceContent newInstanceContent
                    && !newInstanceContent.getParameters().isEmpty()) {
                processExceptionParameters(pathLevelDataForHandlers, assertExceptionThrown,
                        outputData, resultException, newInstanceContent);
            }
        }
    }

    private void processExceptionParameters(PathLevelDataForHandlers pathLevelDataForHandlers,
                                            List<TestStatement> assertExceptionThrown,
                                            TestOutputData outputData,
                                            InputParameter resultException,
                                            NewInstanceContent newInstanceContent) {
        // Each recorded constructor argument can add at most one expectation: a message argument
        // adds expectMessage, and an argument named "cause" adds expectCause. Any other argument
        // is ignored.
        for (ParameterExercised parameterExercised : newInstanceContent.getParameters()) {
            if (TestAssertUtil.isParameterMessage(parameterExercised)) {
                // The expected message is read from the variable that stands for the exception
                // object, as "<name>.getMessage()", rather than written as a literal string.
                String objectNameForThrownException = TestAssertUtil.getObjectNameForResultValue(
                        pathLevelDataForHandlers.getPathOutputData(), resultException.getValue(),
                        pathLevelDataForHandlers.getPathOutputData().getPathIdentifier(),
                        outputData);
                assertExceptionThrown.add(new AssertExceptionThrownJunit4Statement(
                        new AssertExceptionThrownJunit4StateData(
                                "thrown.expectMessage",
                                objectNameForThrownException + ".getMessage()")));
            } else if ("cause".equals(parameterExercised.getName())) {
                // This is the cause's short class name, resolved against outputData's imports.
                String expectedCauseClassName = GeneratorClassUtil.extractClassNameForImport(
                        parameterExercised.getValue().getValueType(), outputData);
                // If the name is blank, both the cause expectation and its imports are skipped.
                if (StringUtils.isNotBlank(expectedCauseClassName)) {
                    // Hamcrest's is and instanceOf are imported statically because the expectation
                    // text calls them unqualified. An IllegalStateException cause, for example,
                    // gives is(instanceOf(IllegalStateException.class)).
                    ImportUtil.addStaticImportStatement("org.hamcrest.Matchers", "is",
                            outputData);
                    ImportUtil.addStaticImportStatement("org.hamcrest.core.IsInstanceOf",
                            "instanceOf", outputData);
                    ImportUtil.addImportStatement(parameterExercised.getValue().getValueType(),
                            outputData);
                    assertExceptionThrown.add(new AssertExceptionThrownJunit4Statement(
                            new AssertExceptionThrownJunit4StateData(
                                    "thrown.expectCause",
                                    "is(instanceOf(" + expectedCauseClassName + ".class))")));
                }
            }
        }
    }

    /**
     * Unlike the JUnit 5 handler, the capture decision, return type, method name and generic
     * return type come from the existing statement's state data. The earlier act stage's choices
     * are therefore kept.
     */
    private void processObjectCallStatement(PathInputParameters pathInputParameters,
                                            MethodLevelGenerationData methodLevelGenerationData,
                                            PathLevelDataForHandlers pathLevelDataForHandlers,
                                            ObjectCallStatementJunitDefaultStateData stateData,
                                            TestOutputData outputData) {
        // The call below fills this list with the argument expressions for the method call.
        List<String> inputParameters = new ArrayList<>();
        createObjectForPathInputs(pathInputParameters, pathLevelDataForHandlers.getPathOutputData(),
                pathLevelDataForHandlers.getMethodInputs(),
                pathLevelDataForHandlers.getMethodParameters(),
                pathLevelDataForHandlers.isMethodHasOverloadedMethod(), inputParameters,
                outputData);
        // A static method is called through the tested class's short name. Any other method is
        // called on the literal variable name "target".
        String target = pathInputParameters.targetMethodIsStatic() ?
                GeneratorClassUtil.extractClassNameForImport(ClassUtil.extractClassName(
                        outputData.getClassBeingTest()), outputData) : "target";
        String comment = StatementUtil.getActComment(methodLevelGenerationData,
                pathLevelDataForHandlers.getPathOutputData());
        // The flag returned here picks the statement's generic form, and the call may also write
        // into outputData.
        boolean genericCollectionData = RenderUtil.checkIfGenericUsedAndPopulateData(
                methodLevelGenerationData, stateData.isCaptureResult(), outputData);
        // When no result is captured, the type and variable name are empty strings, so the
        // statement renders a call without an assignment.
        ObjectCreationTestStatement objectCreationTestStatement = new ObjectCreationTestStatement(
                new ObjectCallDefaultTestJunitStateData(
                        stateData.isCaptureResult() ? GeneratorClassUtil
                                .extractClassNameForImport(stateData.getReturnType(),
                                        outputData) : "",
                        stateData.isCaptureResult() ? "result" : "",
                        target,
                        stateData.getMethodName(), inputParameters,
                        genericCollectionData,
                        stateData.getReturnGenericType(),
                        outputData), comment);
        // "result" is registered only when the new statement assigns it, so later references match
        // the generated code.
        if (stateData.isCaptureResult()) {
            GeneratorVariableHandlerUtil.addReturnedObjectVariable(pathLevelDataForHandlers
                    .getPathOutputData(), "result", "result");
        }
        // The new statement is appended at the end. processPath removes the original act statement
        // afterwards.
        pathLevelDataForHandlers.getPathOutputData()
                .getPathLevelStatements().add(objectCreationTestStatement);
    }

    /**
     * Delegates to RenderUtil. Its output is the argument expressions it adds to inputParameters.
     */
    private void createObjectForPathInputs(PathInputParameters pathInputParameters,
                                           PathOutputData pathOutputData,
                                           List<InputParameter> methodInputs,
                                           List<MethodParameterMetadata> methodParameters,
                                           boolean methodHasOverloadedMethod,
                                           List<String> inputParameters,
                                           TestOutputData outputData) {
        RenderUtil.createObjectFromMethodInputsAndPopulateInputParameters(
                pathInputParameters, pathOutputData, methodInputs, methodParameters,
                methodHasOverloadedMethod, inputParameters, outputData);
    }
}
