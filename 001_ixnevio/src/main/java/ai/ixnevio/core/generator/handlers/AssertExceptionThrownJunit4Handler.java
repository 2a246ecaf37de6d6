/*
 * Adds the act step of each generated test path. For every path of every method, it builds a call
 * of the method under test from the path's handler data. When the path's input holds a result
 * exception, the call is wrapped in JUnit 4 expected-exception state data carrying that exception
 * value. The resulting statement is appended to the path's own statement list. One statement is
 * added per path, and nothing is removed.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.statements.TestActStatement;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.statements.bean.ActExceptionExpectedJUnit4StateData;
import ai.ixnevio.core.generator.statements.bean.ObjectCallStatementJunitDefaultStateData;
import ai.ixnevio.core.generator.util.InputParamUtil;

import java.util.List;

public class AssertExceptionThrownJunit4Handler extends ClassDataHandler {
	
	@Override
	public void process(TestGenerationData inputData, TestOutputData outputData){
		
		for(MethodLevelGenerationData methodLevelGenerationData:inputData.getClassLevelGenerationData().getMethodLevelGenerationData()){
			for(PathInputLevelGenerationData data:methodLevelGenerationData.getPathInputLevelGenerationData()){
	            
	            PathInputParameters pathInputParameters = data.getInput();

	            // Collects the output data and method inputs for this path, shared by the call
	            // statement and the wrapper below.
	            PathLevelDataForHandlers pathLevelDataForHandlers = InputParamUtil.getDataForHandlersAtPathLevel(outputData, methodLevelGenerationData, pathInputParameters);

	            TestStatement objectCallStatement = getObjectCallStatement(methodLevelGenerationData, pathLevelDataForHandlers);

                // A null result here means the path expects normal completion, so the plain call
                // is used as the act statement.
                InputParameter resultException = pathInputParameters.findResultParameterException();

                PathOutputData pathOutputData = pathLevelDataForHandlers.getPathOutputData();

                // The wrapper keeps the original call as its single inner statement and receives
                // the path output data as well.
                TestStatement actStatement = resultException == null ? objectCallStatement
                        : new TestActStatement(new ActExceptionExpectedJUnit4StateData(
                                resultException.getValue(), List.of(objectCallStatement), pathOutputData));

                pathOutputData.getPathLevelStatements().add(actStatement);
			}
		}
	}

    /**
     * Builds the call of the method under test, with its name, return type, generic return type
     * and the inputs of this path. Subclasses may override it to build the call differently.
     */
    protected TestStatement getObjectCallStatement(MethodLevelGenerationData data, PathLevelDataForHandlers pathLevelDataForHandlers) {
        // The return value is captured only when no exception is expected and the method returns
        // something. For example, an int-returning method on a normal path captures it, while a
        // void method or an exception path does not.
        boolean captureResult = pathLevelDataForHandlers.getResultException() == null
                && !TypeUtil.isVoid(data.getReturnType());

        return new TestActStatement(new ObjectCallStatementJunitDefaultStateData(pathLevelDataForHandlers.getPathOutputData(),
                data.getName(), data.getReturnType(), data.getGenericReturnType(), pathLevelDataForHandlers.getMethodInputs(),
                captureResult));
    }
}
