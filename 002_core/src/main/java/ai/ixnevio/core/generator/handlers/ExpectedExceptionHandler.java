/*
 * Rewrites each path's test body into the JUnit 4 expected-exception form. handleParameters
 * collects the NullStatement placeholders from the path's statements, including the nested
 * statements of an exception placeholder. It turns a method-call placeholder into the real call
 * statement, and an exception placeholder into thrown.expect, thrown.expectMessage and
 * thrown.expectCause assertions built from the path's result-exception parameter. It then removes
 * all placeholders. The assertions refer to a field named thrown, the name
 * ExpectedExceptionRuleHandler gives its rule field.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.statements.AssertStatement;
import ai.ixnevio.core.generator.statements.NullStatement;
import ai.ixnevio.core.generator.statements.ObjectCreationStatement;
import ai.ixnevio.core.generator.statements.Statement;
import ai.ixnevio.core.generator.statements.bean.ActExceptionExpectedJUnit4StateData;
import ai.ixnevio.core.generator.statements.bean.AssertExceptionThrownJunit4StateData;
import ai.ixnevio.core.generator.statements.bean.ObjectCallDefaultTestJunitStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectCallStatementJunitDefaultStateData;
import ai.ixnevio.core.generator.util.AssertionStatements;
import ai.ixnevio.core.generator.util.ImportManager;
import ai.ixnevio.core.generator.util.MockStatementGenerator;
import ai.ixnevio.core.generator.util.StatementCommentHelper;
import ai.ixnevio.core.generator.util.TestBodyGenerator;
import ai.ixnevio.core.generator.util.TypeNameResolver;
import ai.ixnevio.core.generator.variables.GeneratorVariables;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ExpectedExceptionHandler extends AbstractHandler {

    public ExpectedExceptionHandler(ClassLoader classLoader) {
        super(classLoader);
    }


    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        for (MethodLevelGenerationData methodData : testGenerationData.getMethodLevelGenerationData()) {
            for (PathInputParameters path : methodData.getInputs()) {
                handleParameters(path, testOutputData,methodData);
            }
        }
    }

    private void handleParameters(PathInputParameters path, TestOutputData testOutputData,MethodLevelGenerationData methodData) {
        // The bean gives access to the path's output data, whose statement list is changed in
        // place below.
        PathLevelDataForHandlers pathLevelData = MockStatementGenerator.createParameterBean(testOutputData, methodData, path);
        List<Statement> exceptionExpectations = new ArrayList<>();

        // Only NullStatement placeholders are collected. The nested statements of an
        // ActExceptionExpectedJUnit4StateData placeholder follow it in the list, so they are
        // handled after it and are also removed at the end.
        for (Statement statement : pathLevelData.getPathOutputData().getPathLevelStatements()) {
            if (statement instanceof NullStatement nullStatement) {
                exceptionExpectations.add(nullStatement);
                if (nullStatement.getStateData() instanceof ActExceptionExpectedJUnit4StateData actExceptionExpectedStatementData) {
                    exceptionExpectations.addAll(actExceptionExpectedStatementData.getStatements());
                }

            }
        }

        // addMethodCallStatement appends the call directly, while expectations are appended
        // through expectedStatementList. For a placeholder list [exception placeholder, nested
        // call], the thrown.expect statements therefore land before the call statement.
        for (Statement statement : exceptionExpectations) {
            List<Statement> expectedStatementList = new ArrayList<>();
            if (statement.getStateData() instanceof ObjectCallStatementJunitDefaultStateData objectCallStatementDefaultTestJUnit) {
                addMethodCallStatement(path, methodData,pathLevelData, objectCallStatementDefaultTestJUnit, testOutputData);
            } else if (statement.getStateData() instanceof ActExceptionExpectedJUnit4StateData) {
                addExceptionExpectations(path, pathLevelData, expectedStatementList, testOutputData);
            }
            pathLevelData.getPathOutputData().getPathLevelStatements().addAll(expectedStatementList);
        }
        // Only the placeholders are dropped; the new statements were appended to the list and
        // stay.
        pathLevelData.getPathOutputData().getPathLevelStatements().removeAll(exceptionExpectations);
    }

    private void addExceptionExpectations(PathInputParameters path, PathLevelDataForHandlers pathLevelData, List<Statement> statements, TestOutputData testOutputData) {
        // Nothing is emitted when the path has no result-exception parameter.
        InputParameter parameterException = path.findResultParameterException();
        ImportManager importManager= new ImportManager(classLoader);
        TypeNameResolver  typeNameResolver = new TypeNameResolver(classLoader);
        if (parameterException != null) {
            String valueType = parameterException.getValue().getValueType();
            // The type is imported first and then resolved to the name written in the test, giving
            // thrown.expect(<resolved name>.class).
            importManager.addTypeIfNeeded(valueType, testOutputData);
            valueType = typeNameResolver.resolveTypeName(valueType, testOutputData);
            statements.add(new AssertStatement(new AssertExceptionThrownJunit4StateData("thrown.expect", valueType + ".class")));

            // Cause and message expectations are built only for exceptions created through a
            // constructor call with at least one argument.
            if (parameterException.getValue().getContent() != null && parameterException.getValue().getContent() instanceof NewInstanceContent newInstanceContent && !newInstanceContent.getParameters().isEmpty()) {
                addExpectedCauseAndMessage(pathLevelData,statements, testOutputData,parameterException, newInstanceContent);
            }
        }
    }

    private void addExpectedCauseAndMessage(PathLevelDataForHandlers pathLevelData, List<Statement> statements, TestOutputData testOutputData,
                                            InputParameter parameterException, NewInstanceContent newInstanceContent) {
        AssertionStatements assertionStatements = new AssertionStatements(classLoader);
        TypeNameResolver  typeNameResolver = new TypeNameResolver(classLoader);
        ImportManager importManager= new ImportManager(classLoader);
        for (ParameterExercised param : newInstanceContent.getParameters()) {
            // An argument named message or s yields expectMessage on the exception value's
            // expression followed by .getMessage(), so the expected message is read from that same
            // exception object rather than from the argument.
            if ("message".equals(param.getName()) || "s".equals(param.getName())) {
                String expression = assertionStatements.resolveValueExpression(pathLevelData.getPathOutputData(),parameterException.getValue(), pathLevelData.getPathOutputData().getPathIdentifier(), testOutputData);
                statements.add(new AssertStatement(
                        new AssertExceptionThrownJunit4StateData("thrown.expectMessage", expression + ".getMessage()")));

            } else if ("cause".equals(param.getName())) {
                // A cause argument yields expectCause(isA(<type>.class)); when the resolved name
                // is blank, the expectation and the Matchers.isA import are both skipped.
                String simpleName2 = typeNameResolver.resolveTypeName(param.getValue().getValueType(), testOutputData);
                if (StringUtils.isNotBlank(simpleName2)) {
                    importManager.addStatement("org.hamcrest.Matchers", "isA", testOutputData);
                    importManager.addTypeIfNeeded(param.getValue().getValueType(), testOutputData);
                    statements.add(new AssertStatement(new AssertExceptionThrownJunit4StateData("thrown.expectCause", "isA(" + simpleName2 + ".class)")));
                }
            }
        }

    }

    /**
     * Builds the act call in the same way as MethodCallHandler. The difference is that capturing
     * the return into result follows the placeholder's isCaptureResult flag, not the method's
     * return type.
     */
    private void addMethodCallStatement(PathInputParameters path, MethodLevelGenerationData methodData,
                                        PathLevelDataForHandlers pathLevelData, ObjectCallStatementJunitDefaultStateData objectCallStatementDefaultTestJUnit, TestOutputData testOutputData) {
        List<String> callParams = new ArrayList<>();
        collectInputStatements(path, pathLevelData.getPathOutputData(), pathLevelData.getMethodInputs(), callParams, testOutputData);
        TypeNameResolver  typeNameResolver = new TypeNameResolver(classLoader);
        StatementCommentHelper  statementCommentHelper = new StatementCommentHelper(classLoader);
        TestBodyGenerator testBodyGenerator= new TestBodyGenerator(classLoader);
        boolean staticCall = path.targetMethodIsStatic();
        // A static target method is called on the tested class name; otherwise it is called on the
        // variable named target.
        String targetClassName = staticCall ? typeNameResolver.resolveTypeName(testOutputData.getClassBeingTest(), testOutputData) : "target";
        String actComment = statementCommentHelper.buildActComment(methodData , pathLevelData.getPathOutputData());

        // Whether the return is asserted is left to TestBodyGenerator, which is given the
        // placeholder's capture flag.
        boolean assertReturn = testBodyGenerator.shouldAssertReturn(methodData, objectCallStatementDefaultTestJUnit.isCaptureResult(), testOutputData);
        ObjectCreationStatement objectCreationStatement = new ObjectCreationStatement(
                new ObjectCallDefaultTestJunitStateData(
                        objectCallStatementDefaultTestJUnit.isCaptureResult() ? typeNameResolver.resolveTypeName(objectCallStatementDefaultTestJUnit.getReturnType(), testOutputData) : "",
                        objectCallStatementDefaultTestJUnit.isCaptureResult() ? "result" : "",
                        targetClassName,
                        objectCallStatementDefaultTestJUnit.getMethodName(),
                        callParams,
                        assertReturn,
                        objectCallStatementDefaultTestJUnit.getReturnGenericType()
                ), actComment);

        // result is registered as a path variable only when the call's value is stored in it.
        if(objectCallStatementDefaultTestJUnit.isCaptureResult()){
            GeneratorVariables.addVariable(pathLevelData.getPathOutputData(),"result","result");
        }
        pathLevelData.getPathOutputData().getPathLevelStatements().add(objectCreationStatement);
    }


    /**
     * TestBodyGenerator.collectParameterValues fills the inputs list in place with the argument
     * expressions used in the call.
     */
    private void collectInputStatements(PathInputParameters inputPath, PathOutputData outputData,
                                        List<InputParameter> methodParameters, List<String> inputs, TestOutputData testOutputData) {
        TestBodyGenerator testBodyGenerator= new TestBodyGenerator(classLoader);
        testBodyGenerator.collectParameterValues(inputPath,outputData,methodParameters,inputs,testOutputData);
    }



}
