/*
 * Produces the input-parameter YAML for one class. It registers a "test" project configuration,
 * loads the Z3 native libraries and points the source extractor at src/main/java under the given
 * directory. It then installs a ContextWrapper for the current thread, builds class information
 * and a class model, and extracts a copy of the test inputs. Next it recalculates suggested values
 * and reconciles path identifiers with any previously saved YAML. Finally it disables paths the
 * prover did not solve and writes the file. The thread's execution context is replaced partway
 * through and removed in a finally block, so the steps that depend on it must stay inside the try.
 */
package ai.ixnevio.core.util;

import ai.ixnevio.common.exception.IxnevioIOException;
import ai.ixnevio.core.common.constants.CLIConstants;
import ai.ixnevio.core.common.util.TestClassUtil;
import ai.ixnevio.core.common.yaml.YamlSerializer;
import ai.ixnevio.core.context.ContextWrapper;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.TestInputsExtractor;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.extractor.input.parameter.TestInputsSolver;
import ai.ixnevio.core.parser.ClassModelCreator;
import ai.ixnevio.core.parser.asm.ClassInformationBuilder;
import ai.ixnevio.core.parser.source.IxnevioParserSourceCodeExtractor;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;
import ai.ixnevio.core.settings.LLMType;
import ai.ixnevio.core.settings.ProjectConfiguration;
import ai.ixnevio.core.settings.ProjectConfigurationProvider;
import ai.ixnevio.core.smt.z3.Z3LoadLibraries;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;

@RequiredArgsConstructor
@Slf4j
public class InputParameterCreatorCLI {

	/**
	 * Same as the five-argument form. The kind of test is not taken from the caller:
	 * ClassModelCreator decides it from the class itself (controllers get integration tests).
	 */
	public void generateInputParameterYamlFile(String projectRoot, Class<?> classToGenerateTest, TestType requestedTestType, String absoluteLibZ3Path, String absoluteLibZ3JavaPath, String directoryPathWithoutSlash) throws IOException {
		// The requested test type is only logged; it is not passed on, because the five-argument
		// form takes no test type.
		log.debug("Input parameter YAML requested for {} as {}", classToGenerateTest, requestedTestType);
		generateInputParameterYamlFile(projectRoot, classToGenerateTest, absoluteLibZ3Path, absoluteLibZ3JavaPath, directoryPathWithoutSlash);
	}

	public void generateInputParameterYamlFile(String projectRoot, Class<?> classToGenerateTest, String absoluteLibZ3Path, String absoluteLibZ3JavaPath, String directoryPathWithoutSlash) throws IOException {

		// The key "test" registered here is the same key later passed to the source extractor and
		// to the ContextWrapper.
		var projectTestConfiguration = new ProjectConfiguration(LLMType.SMT_PLUS_LLM, null);
		ProjectConfigurationProvider
				.getInstance()
				.add("test", projectTestConfiguration);

		var packageName = classToGenerateTest.getPackageName();
		// The same "<SimpleName>InputParameters" base name is rebuilt in
		// loadTestInputParametersFromYamlFile, so the earlier file and the new file refer to the
		// same name.
		var yamlFileName = classToGenerateTest.getSimpleName() + "InputParameters";

		// The native libraries are loaded before any class model is built or any value is solved.
		Z3LoadLibraries.loadLibraries(absoluteLibZ3Path, absoluteLibZ3JavaPath);

		var directoryPath = directoryPathWithoutSlash + CLIConstants.FILE_SEPARATOR + CLIConstants.SRC_MAIN_JAVA_DIRECTORY;
		IxnevioParserSourceCodeExtractor.init("test", List.of(directoryPath));
		// The class loader is read from the context already on the thread before that context is
		// replaced below, so the caller must have set one.
		var classLoader = ExecutionContextHolder.get().getClassLoader().getClassLoader();

		var contextWrapper = new ContextWrapper("test", classLoader);
		ExecutionContextHolder.set(contextWrapper);
		try {

		var classInformation = new ClassInformationBuilder()
				.build(classToGenerateTest.getCanonicalName());

		var classModel = new ClassModelCreator()
				.create(contextWrapper, classInformation);

		var testInputsExtractor = new TestInputsExtractor();
		var baseInputParameters = testInputsExtractor.extract(classModel).copy();

		// Returning here writes no file; the finally block still clears the thread context.
		if (baseInputParameters == null) {
			log.error("baseInputParameters is null for class {}", classToGenerateTest.getCanonicalName());
			return;
		}

		TestInputsSolver.recalculateSuggestedValues(classModel, baseInputParameters);

		var pathYamlSaved = Path.of(TestClassUtil.dotIxnevioYamlFile(projectRoot, packageName, yamlFileName, CLIConstants.DOT_IXNEVIO_DIRECTORY));

		// This is null when no earlier YAML can be deserialized, so reconciliation must accept a
		// null saved set.
		TestInputParameters savedTestInputParameters = loadTestInputParametersFromYamlFile(classToGenerateTest, packageName);

		// Reconciliation runs before computeIsDisabled, so paths carried over from a saved file
		// are still checked for prover success.
		ReconciliatorUtil.reconcilePathIdentifier(baseInputParameters, savedTestInputParameters);

		computeIsDisabled(baseInputParameters);


		// Missing parent directories are created first, because the serializer writes directly to
		// the file path.
		FileUtils.forceMkdirParent(pathYamlSaved.toFile());

		new YamlSerializer().serializeToFile(baseInputParameters, pathYamlSaved.toFile());
		} finally {
			// Clears the thread's execution context on every exit path.
			ExecutionContextHolder.remove();
		}
	}

	/**
	 * An IxnevioIOException, for example from a missing or unreadable file, is turned into a null
	 * return instead of being propagated.
	 */
	public TestInputParameters loadTestInputParametersFromYamlFile(Class<?> classToGenerateTest, String testPackageName) {
		var yamlInputParametersFileName = classToGenerateTest.getSimpleName() + "InputParameters";

		TestInputParameters savedTestInputParameters;
		try {
			savedTestInputParameters = TestClassUtil.deserializeFromYamlFile(testPackageName, yamlInputParametersFileName, TestInputParameters.class);
		} catch (IxnevioIOException ex) {
			savedTestInputParameters = null;
		}
		return savedTestInputParameters;
	}

	/**
	 * The result is written back into the same objects. A path that was already disabled or was
	 * not solved by the prover stays or becomes disabled, while a solved, enabled path is left
	 * unchanged.
	 */
	private void computeIsDisabled(TestInputParameters inputParameters) {
		inputParameters.getMethods().forEach(method -> {
			method.getPaths().forEach(path -> {

				// a path is disabled if it was disabled manually or the prover could not solve its problem
				boolean disabled = path.isDisabled() || !path.isProblemWasSolvedByProver();
				path.setDisabled(disabled);

				if (disabled) {
					path.markPathFailure(
							ExpressionCreatorFailureReasons.TODO_ADDED_BY_TEST_GENERATOR.name(),
							ExpressionCreatorFailureReasons.TODO_ADDED_BY_TEST_GENERATOR.getMessageForUser()
					);
				}
			});
		});
	}
}
