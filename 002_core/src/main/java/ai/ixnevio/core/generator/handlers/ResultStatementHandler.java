/*
 * Appends the call of the method under test to each path, once for every input of every tested
 * method. The call state is built from the method's name, return types and the path's method
 * inputs. When the input records an expected exception, the call is wrapped in a JUnit 4
 * expected-exception state. That state also holds the exception value and the path output.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.statements.NullStatement;
import ai.ixnevio.core.generator.statements.Statement;
import ai.ixnevio.core.generator.statements.bean.ActExceptionExpectedJUnit4StateData;
import ai.ixnevio.core.generator.statements.bean.ObjectCallStatementJunitDefaultStateData;
import ai.ixnevio.core.generator.util.MockStatementGenerator;

import java.util.List;

/**
 * Handles adding the statements for the execution of the method being tested to the test at the path input level.
 */
public class ResultStatementHandler extends AbstractHandler {


    public ResultStatementHandler(ClassLoader classLoader) {
        super(classLoader);
    }

    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        for (MethodLevelGenerationData methodLevelGenerationData : testGenerationData.getMethodLevelGenerationData()) {
            for (PathInputParameters input : methodLevelGenerationData.getInputs()) {
                // The bean ties this input to its path output, its method inputs and any expected
                // exception.
                PathLevelDataForHandlers statementBean = MockStatementGenerator.createParameterBean(testOutputData, methodLevelGenerationData, input);
                Statement statement = createResultStatement(methodLevelGenerationData, statementBean);
                InputParameter result = input.findResultParameterException();
                PathOutputData pathOutputData = statementBean.getPathOutputData();
                // Without an expected exception, the call statement is added directly.
                Statement bodyStatement = (result == null ? statement : new NullStatement(new ActExceptionExpectedJUnit4StateData(result.getValue(), List.of(statement), pathOutputData)));
                pathOutputData.getPathLevelStatements().add(bodyStatement);
            }
        }
    }

    protected Statement createResultStatement(MethodLevelGenerationData methodLevelGenerationData, PathLevelDataForHandlers statementBean) {
        // The result is kept only when no exception is expected and the return type is not void. A
        // method returning int with no exception keeps its result; a void method, or one expected
        // to throw, does not.
        boolean returnResult = statementBean.getResultException() == null && !TypeUtil.isVoid(methodLevelGenerationData.getMethod().getInfo().getReturnType());
        ObjectCallStatementJunitDefaultStateData stateData =
                new ObjectCallStatementJunitDefaultStateData(statementBean.getPathOutputData(), methodLevelGenerationData.getMethod().getInfo().getName(), methodLevelGenerationData.getMethod().getInfo().getReturnType(),
                        methodLevelGenerationData.getMethod().getInfo().getGenericReturnType(), statementBean.getMethodInputs(), returnResult);
        // Wrapped in a NullStatement; being protected, this method can be overridden to build a
        // different call.
        return new NullStatement(stateData);
    }
}
