/*
 * Drives per-class unit-test work in CI from nine positional arguments, choosing one of three
 * stages by the status argument. For the generation stage, main first writes the classes that
 * changed between two branches to <root>/.ixnevio/<module>_diff.txt. Every stage then reads that
 * file, so compilation and execution runs reuse the list an earlier generation run left there.
 * Each non-blank line becomes a CITaskContext that processCIStatus dispatches on. The shared
 * facade gates the whole run on available credits, is charged one credit per generated test, and
 * sends the total once after the loop.
 */
package ai.ixnevio.unit;

import ai.ixnevio.core.cli.facade.TestingServicesFacade;
import ai.ixnevio.core.cli.facade.TestingServicesFacadeFactory;
import ai.ixnevio.test.service.UnitTestExecutorServiceImpl;
import ai.ixnevio.unit.service.GetGitDiffForPackageServiceImpl;
import ai.ixnevio.unit.utils.IxnevioCLIUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.jgit.api.errors.GitAPIException;

@Slf4j
public class IxnevioCLITestGenerator {
    public static void main(String[] args) throws IOException, GitAPIException {
        // Any count other than exactly nine logs the expected usage and exits without touching the
        // project.
        if (args.length != 9) {
            IxnevioCLIUtil.logExpectedArguments();
            return;
        }

        // Input parameters
        String projectRoot = args[0];  // e.g., "/Users/user/path/to/project" or "."
        String moduleName = args[1];  // e.g.,"example"
        String testingFramework = args[2];  // e.g., "junit", "testng"
        String testLibraryVersion = args[3];  // e.g., "5.10.1"
        String testJavaSrcDir = args[4];  // e.g., "src/test/java"
        String sourceBranch = args[5];  // e.g., "feature-branch"
        String targetBranch = args[6];  // e.g., "main" or "develop"
        // Boolean.parseBoolean yields true only for "true" in any letter case; any other text,
        // such as "yes", becomes false.
        boolean runTestForAllClasses = Boolean.parseBoolean(args[7]);
        String ixnevioCliStatus = args[8];  // e.g., "IXNEVIO_TEST_GENERATION", "IXNEVIO_TEST_COMPILATION", "IXNEVIO_TEST_EXECUTION" or ""

        // Process and log arguments
        projectRoot = IxnevioCLIUtil.processProjectRoot(projectRoot, moduleName);
        // An effectively final copy of the reassigned projectRoot, so the lambda below can capture
        // it.
        String finalProjectRoot = projectRoot;
        IxnevioCLIUtil.logArguments(projectRoot, moduleName, testingFramework, testLibraryVersion, testJavaSrcDir,
                sourceBranch, targetBranch, runTestForAllClasses, ixnevioCliStatus);

        // Setup paths
        String modulePath = String.valueOf(Paths.get(finalProjectRoot, moduleName));
        // Absolute path of the diff file the git step writes; the same file is addressed again
        // below as pathToSaveGitDiff, built by plain string concatenation.
        String filePath = new File(finalProjectRoot, ".ixnevio" + IxnevioCLIUtil.FILE_SEPARATOR + moduleName + "_diff.txt").getAbsolutePath();

        // Execute Git diff if status is test generation
        if (ixnevioCliStatus.equals("IXNEVIO_TEST_GENERATION")) {
            GetGitDiffForPackageServiceImpl getGitDiffForPackageService = new GetGitDiffForPackageServiceImpl();
            getGitDiffForPackageService.getGitDiff(moduleName, sourceBranch, targetBranch, filePath, runTestForAllClasses);
        }

        // Initialize testing services facade
        TestingServicesFacade facade = TestingServicesFacadeFactory.createFacade();
        // The credit check comes after the git diff and applies to every stage, so compilation and
        // execution are skipped as well when no credits remain.
        if (facade == null || !facade.hasCreditsAvailable()) {
            log.warn("CI Test generation aborted: User has no available credits.");
            return;
        }

        // Clean up previous test results
        String testResultFile = IxnevioCLIUtil.getTestResultFile(finalProjectRoot);
        // Removed before the per-class loop, so no result file from an earlier run is left in
        // place.
        IxnevioCLIUtil.deleteFileIfExists(testResultFile);

        // Read classes under test from git diff file
        String pathToSaveGitDiff = finalProjectRoot + IxnevioCLIUtil.FILE_SEPARATOR + ".ixnevio" + IxnevioCLIUtil.FILE_SEPARATOR + moduleName + "_diff.txt";
        List<String> classUnderTest = GetGitDiffForPackageServiceImpl.readLinesFromFile(pathToSaveGitDiff);

        // Process each class under test
        classUnderTest.stream()
                .map(String::trim)
                .filter(sourceClass -> !sourceClass.isEmpty())
                .forEach(sourceClass -> {
                    // Lines were trimmed and blank ones dropped before this point, so trailing
                    // empty lines in the diff file never reach this step as class names.
                    log.info("Class under test: {}", sourceClass);

                    // Prepare paths and names
                    String yamlFilePath = new File(finalProjectRoot, ".ixnevio" + IxnevioCLIUtil.FILE_SEPARATOR + sourceClass.replace('.', IxnevioCLIUtil.CHAR_FILE_SEPARATOR) + "InputParameters.yaml").getAbsolutePath();
                    // For com.example.Foo on a '/' separator this is
                    // com/example/FooIxnevioGeneratedTest.java under testJavaSrcDir. A relative
                    // testJavaSrcDir is resolved against the JVM working directory, not
                    // finalProjectRoot, while the YAML path above is anchored at finalProjectRoot.
                    String testFilePath = new File(testJavaSrcDir, sourceClass.replace('.', IxnevioCLIUtil.CHAR_FILE_SEPARATOR) + "IxnevioGeneratedTest.java").getAbsolutePath();
                    // This is the fully qualified test class name, e.g.
                    // com.example.FooIxnevioGeneratedTest.
                    String testClassFilePath = sourceClass + "IxnevioGeneratedTest";

                    // Create task context and process CI status
                    CITaskContext context = new CITaskContext(ixnevioCliStatus, finalProjectRoot, sourceClass, modulePath,
                            facade, yamlFilePath, testFilePath, testClassFilePath, testingFramework, testLibraryVersion,
                            pathToSaveGitDiff);
                    // Every exception inside processCIStatus is caught and logged there, so a
                    // failure for one class does not stop the loop from reaching the next.
                    processCIStatus(context);
                });

        // Send any consumed credits
        facade.sendConsumedCredits();
    }

    /**
     * Dispatches one class on the status string; an empty or unknown status falls to the default
     * branch and logs a warning once per class.
     */
    private static void processCIStatus(CITaskContext context) {
        switch (context.ciStatus()) {
            case "IXNEVIO_TEST_GENERATION" -> {
                // Generate YAML file
                log.info("Starting YAML generation...");
                try {
                    context.facade().generateYaml(context.finalProjectRoot(), context.sourceClass(), context.modulePath());
                    log.info("YAML generation completed.");
                } catch (Exception e) {
                    // On YAML failure the class and the diff path go to
                    // removeFileWithFailedYamlGeneration, and the return skips both test
                    // generation and the credit charge for this class.
                    GetGitDiffForPackageServiceImpl.removeFileWithFailedYamlGeneration(context.pathToSaveGitDiff(), context.sourceClass());
                    log.error("Failed to create yaml due to IO exception: {}", e.getMessage());
                    return;
                }

                // Generate unit tests
                log.info("Starting unit test generation...");
                try {
                    context.facade().generateUnitTest(
                            context.finalProjectRoot(),
                            context.testingFramework(),
                            context.yamlFilePath(),
                            context.testLibraryVersion(),
                            context.testFilePath()
                    );
                    log.info("Unit test generation completed.");
                    // Consume credit if test generation succeeded
                    context.facade().consumeCredits(1L);
                } catch (Exception e) {
                    log.error("Failed to generate unit tests due to IO exception: {}", e.getMessage());
                }
            }
            case "IXNEVIO_TEST_COMPILATION" -> {
                // Compile tests
                log.info("Starting unit test compilation...");
                try {
                    UnitTestExecutorServiceImpl unitTestExecutorService = new UnitTestExecutorServiceImpl();
                    // Uses the same testFilePath and class name that a generation run passed to
                    // generateUnitTest, since both are derived from the class name alone.
                    unitTestExecutorService.compileTests(context.testingFramework(), context.finalProjectRoot(),
                            context.testFilePath(), context.testClassFilePath());
                    log.info("Unit test compilation completed.");
                } catch (Exception e) {
                    log.error("An error occurred while compiling tests", e);
                }
                // Logged after the catch, so it prints even when compilation failed; only the
                // error line above shows the failure.
                log.info("Unit test compilation completed...");
            }
            case "IXNEVIO_TEST_EXECUTION" -> {
                // Execute tests
                log.info("Starting unit test execution...");
                try {
                    UnitTestExecutorServiceImpl unitTestExecutorService = new UnitTestExecutorServiceImpl();
                    // The fifth argument is always null from this CLI.
                    unitTestExecutorService.executeTests(context.testingFramework(), context.finalProjectRoot(),
                            context.testFilePath(), context.testClassFilePath(), null);
                    log.info("Unit test execution completed.");
                } catch (Exception e) {
                    log.error("An error occurred while executing tests", e);
                }
                log.info("Unit test execution completed...");
            }
            default -> log.warn("Please provide a valid option for CI task");
        }
    }

}
