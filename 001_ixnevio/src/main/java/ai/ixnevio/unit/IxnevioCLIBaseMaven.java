/*
 * The template for the diff-driven Maven CLI entry points. It reads the CLI configuration,
 * resolves the project root for the module, and reads a per-module diff file listing the classes
 * under test. For each non-blank line it derives the generated test's source path under
 * testJavaSrcDir and its class name, then calls the subclass hook. After the loop, it reads the
 * shared test-result file, which can end the JVM when failures are recorded.
 */
package ai.ixnevio.unit;

import ai.ixnevio.test.executor.util.TestResultExporter;
import ai.ixnevio.unit.service.GetGitDiffForPackageServiceImpl;
import ai.ixnevio.unit.utils.ReadMavenConfig;
import ai.ixnevio.unit.utils.IxnevioCLIUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class IxnevioCLIBaseMaven {

	protected void execute(String ciStatus) {

		Map<String, String> cliConfig = ReadMavenConfig.readConfigFile();
		// The map must have exactly nine entries; a config with a missing or extra key logs the
		// expected arguments and stops.
		if (cliConfig.size() != 9) {
			IxnevioCLIUtil.logExpectedArguments();
			return;
		}

		String projectRoot = cliConfig.get("projectRoot");
		String moduleName = cliConfig.get("moduleName");
		String testingFramework = cliConfig.get("testingFramework");
		String testLibraryVersion = cliConfig.get("testingFrameworkVersion");
		String testJavaSrcDir = cliConfig.get("testJavaSrcDir");
		String sourceBranch = cliConfig.get("sourceBranch");
		String targetBranch = cliConfig.get("targetBranch");
		// Any value other than a case-insensitive "true", including a missing key, becomes false.
		boolean allClasses = Boolean.parseBoolean(cliConfig.get("runTestForAllClasses"));

		projectRoot = IxnevioCLIUtil.processProjectRoot(projectRoot, moduleName);

		// The lambda below needs an effectively final copy, since projectRoot was reassigned.
		String finalProjectRoot = projectRoot;

		IxnevioCLIUtil.logArguments(
				projectRoot, moduleName, testingFramework, testLibraryVersion, testJavaSrcDir,
				sourceBranch, targetBranch, allClasses, ciStatus);

		// For example, root "/p" and module "core" give "/p/.ixnevio/core_diff.txt".
		String pathToSaveGitDiff = finalProjectRoot + IxnevioCLIUtil.FILE_SEPARATOR + ".ixnevio"
								   + IxnevioCLIUtil.FILE_SEPARATOR + moduleName + "_diff.txt";

		// Each line is taken as one class name. Trimming and the empty filter drop surrounding
		// spaces and blank lines.
		List<String> classUnderTest = GetGitDiffForPackageServiceImpl.readLinesFromFile(pathToSaveGitDiff);
		classUnderTest
				.stream()
				.map(String::trim)
				.filter(sourceClass -> !sourceClass.isEmpty())
				.forEach(sourceClass -> {
					log.info("Class under test: {}", sourceClass);
					// For "a.b.C" this gives testJavaSrcDir/a/b/CIxnevioGeneratedTest.java.
					String testFilePath = new File(testJavaSrcDir,
							sourceClass.replace('.', IxnevioCLIUtil.CHAR_FILE_SEPARATOR) + "IxnevioGeneratedTest.java").getAbsolutePath();
					// The binary class name passed to the hook, e.g. "a.b.CIxnevioGeneratedTest".
					String testClassFilePath = sourceClass + "IxnevioGeneratedTest";

					execute(testingFramework, finalProjectRoot, testFilePath, testClassFilePath);
				});

		File testResultFileOutputFile = IxnevioCLIUtil.getTestResultOutputFile(finalProjectRoot);
		try {
			// If the results file lists a failed test, this call exits the process with -1.
			new TestResultExporter().printFailedTestResultsAndExitIfFailed(testResultFileOutputFile);
		} catch (IOException e) {
			log.warn("Error writing test execution results: " + e.getMessage());
		}
	}

	protected abstract void execute(String testingFramework,
									String finalProjectRoot,
									String testFilePath,
									String testClassFilePath);
}
