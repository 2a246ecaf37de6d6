/*
 * Fills each path's thrown-exception collection for every method and path input. It combines the
 * method's declared throws clause with the exceptions found in the path input. It adds
 * java.lang.Exception as a catch-all when the path has no result exception or its result exception
 * is a response status exception.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.util.MockStatementGenerator;
import ai.ixnevio.core.generator.util.ValueTypeUtils;

import java.util.List;

public class GenericExceptionHandler extends AbstractHandler {

	public GenericExceptionHandler(ClassLoader classLoader) {
		super(classLoader);
	}

	@Override
	public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
		for ( MethodLevelGenerationData method : testGenerationData.getMethodLevelGenerationData() ) {
			for ( PathInputParameters pathInput : method.getInputs() ) {
				PathLevelDataForHandlers pathLevelData = MockStatementGenerator.createParameterBean(testOutputData, method, pathInput);

				pathLevelData.getPathOutputData().getExceptionsThrown().addAll(method.getMethod().getInfo().getThrowsExceptions()); // Include directly thrown exceptions

				InputParameter p = pathInput.findResultParameterException();
				List<String> thrownExceptions = pathInput.findThrownExceptions();

				// Example: a thrown list [java.io.IOException] with no result exception becomes
				// [java.io.IOException, java.lang.Exception]; if the result exception is of
				// another, non-response-status type, the list stays unchanged.
				if (  ! thrownExceptions.contains("java.lang.Exception")
						&& ( p == null || ValueTypeUtils.isResponseStatusException(p.getValue().getValueType()) )) {
					thrownExceptions.add("java.lang.Exception");
				}

				// Add exception from input and all exercises
				pathLevelData.getPathOutputData().getExceptionsThrown().addAll(thrownExceptions);
			}
		}
	}
}
