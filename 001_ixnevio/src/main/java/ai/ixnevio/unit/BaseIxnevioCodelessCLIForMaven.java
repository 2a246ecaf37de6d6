/*
 * The template for the codeless Maven CLI entry points. It reads the CLI configuration, resolves
 * the project root for the module, and builds a map from each class under test to its YAML file.
 * For each class it derives the generated test's source path and class name and passes them to the
 * subclass hook. After the loop, it reads the shared test-result file, which can end the JVM when
 * failures are recorded.
 */
package ai.ixnevio.unit;

import ai.ixnevio.test.executor.util.TestResultExporter;
import ai.ixnevio.unit.utils.ReadMavenConfig;
import ai.ixnevio.unit.utils.IxnevioCLIUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class BaseIxnevioCodelessCLIForMaven {

	protected void execute(String ciStatus) {

		Map<String, String> cliConfig = ReadMavenConfig.readConfigFile();
		// The map must have exactly seven entries, one more than the six read below; a missing or
		// extra key logs the expected arguments and stops here.
		if (cliConfig.size() != 7) {
			IxnevioCLIUtil.logExpectedArgumentsCodeless();
			return;
		}

		String projectRoot = cliConfig.get("projectRoot");
		String moduleName = cliConfig.get("moduleName");
		String testingFramework = cliConfig.get("testingFramework");
		String testLibraryVersion = cliConfig.get("testingFrameworkVersion");
		String testJavaSrcDir = cliConfig.get("testJavaSrcDir");
		String testResourceDir = cliConfig.get("testResourceDir");

		projectRoot = IxnevioCLIUtil.processProjectRoot(projectRoot, moduleName);

		// The lambda below needs an effectively final variable, and projectRoot was reassigned
		// above.
		String finalProjectRoot = projectRoot;

		IxnevioCLIUtil.logArgumentsCodeless(
				projectRoot, moduleName, testingFramework, testLibraryVersion, testJavaSrcDir, ciStatus);

		log.info("testResourceDir: {}", testResourceDir);
		Map<String, String> classToYamlMap = IxnevioCLIUtil.buildClassToYamlMap(testResourceDir);
		classToYamlMap.forEach((sourceClass, yamlPath) -> {
			log.info("Class under test: {}", sourceClass);
			// For "a.b.C" this gives
			// projectRoot/.ixnevio/cliCodelessTests/a/b/CIxnevioGeneratedTest.java.
			String testFilePath = new File(
					finalProjectRoot + IxnevioCLIUtil.FILE_SEPARATOR
					+ ".ixnevio" + IxnevioCLIUtil.FILE_SEPARATOR
					+ "cliCodelessTests" + IxnevioCLIUtil.FILE_SEPARATOR,
					sourceClass.replace('.', IxnevioCLIUtil.CHAR_FILE_SEPARATOR) + "IxnevioGeneratedTest.java").getAbsolutePath();
			// The binary class name used for compiling and loading, e.g.
			// "a.b.CIxnevioGeneratedTest".
			String testClassFilePath = sourceClass + "IxnevioGeneratedTest";

			execute(testingFramework, finalProjectRoot, testFilePath, testClassFilePath);
		});

		File testResultFileOutputFile = IxnevioCLIUtil.getTestResultOutputFile(finalProjectRoot);
		try {
			// Runs after every class has been handled. If the file lists a failed test, this call
			// exits the process with -1.
			new TestResultExporter().printFailedTestResultsAndExitIfFailed(testResultFileOutputFile);
		} catch (IOException e) {
			log.warn("Error writing test execution results: " + e.getMessage());
		}
	}

	/**
	 * Called once per class under test; the subclass decides whether to compile or run.
	 */
	protected abstract void execute(String testingFramework,
									String finalProjectRoot,
									String testFilePath,
									String testClassFilePath);
}
