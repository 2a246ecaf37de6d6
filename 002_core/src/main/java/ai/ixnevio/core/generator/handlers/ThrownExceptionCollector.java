/*
 * Fills each path's thrown-exception collection from three sources: the method's declared throws
 * clause, exceptions recorded on the path input, and exceptions attached to new-instance values
 * among the valid input parameters, searched recursively through constructor arguments. A second
 * pass adds the throws clause of the constructor each path input was built with, looked up by
 * signature in the class-level constructor map. Unlike GenericExceptionHandler, it adds no
 * java.lang.Exception catch-all.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.util.MockStatementGenerator;
import ai.ixnevio.core.parser.model.MethodCallInfo;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class ThrownExceptionCollector extends AbstractHandler {

	public ThrownExceptionCollector(ClassLoader classLoader) {
		super(classLoader);
	}

	@Override public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {

		for ( MethodLevelGenerationData method : testGenerationData.getMethodLevelGenerationData() ) {

			for ( PathInputParameters pathInput : method.getInputs() ) {
				// createParameterBean supplies the path output data for this method and path
				// input, and every exception below is appended to that collection.
				PathLevelDataForHandlers pathLevelData = MockStatementGenerator.createParameterBean(testOutputData, method, pathInput);

				pathLevelData.getPathOutputData().getExceptionsThrown().addAll(method.getMethod().getInfo().getThrowsExceptions()); // Include directly thrown exceptions

				// Add exception from input and all exercises
				List<String> thrownExceptions = pathInput.findThrownExceptions();
				pathLevelData.getPathOutputData().getExceptionsThrown().addAll(thrownExceptions);

				// Add exceptions from thrown exceptions for any value
				addInputExceptions(pathInput, pathLevelData.getPathOutputData());
			}
		}

		// Add exceptions thrown by constructors
		for ( PathInputLevelGenerationData pathInputLevel : testGenerationData.getPathInputLevelGenerationData() ) {
			String constructorSignature = pathInputLevel.getInput().getConstructorSignature();
			MethodCallInfo constructorInfo = testGenerationData.getClassLevelGenerationData().getConstructorCallInfos().get(constructorSignature);

			// Constructor signatures missing from the class-level map contribute nothing.
			if ( constructorInfo != null ) {
				PathOutputData pathOutputData = testOutputData.findPathOutputByIdentifier(pathInputLevel);
				// These land in the same output collection the first loop filled.
				pathOutputData.getExceptionsThrown().addAll(constructorInfo.getThrowsExceptions());
			}
		}
	}

	private static void addInputExceptions(PathInputParameters pathInputParameters, PathOutputData pathOutputData) {
		// Only valid input parameters are scanned, but every value each one holds is visited, not
		// just the first.
		for ( InputParameter param : pathInputParameters.getValidInputParameters() ) {
			for ( Value value : param.getAllValues() ) {
				addValueExceptions(value, pathOutputData);
			}
		}
	}

	private static void addValueExceptions(Value value, PathOutputData pathOutputData) {
		addContentExceptions(pathOutputData, value.getContent());
	}

	private static void addContentExceptions(PathOutputData pathOutputData, Content content) {
		// Only new instance contents contribute thrown exceptions
		if (content instanceof NewInstanceContent) {
			NewInstanceContent nic = (NewInstanceContent) content;

			// Include directly thrown exceptions
			if ( CollectionUtils.isNotEmpty(nic.getThrownExceptions()) )
				pathOutputData.getExceptionsThrown().addAll(nic.getThrownExceptions());

			// Include exceptions from the instance parameters too
			for ( ParameterExercised pe : CollectionUtils.emptyIfNull(nic.getParameters()) ) {
				// Recursing through each argument value gathers exceptions from nested instances;
				// for new A(new B()), both A's and B's thrown exceptions are added, and a null
				// parameter list is treated as empty.
				addValueExceptions(pe.getValue(), pathOutputData);
			}
		}
	}
}
