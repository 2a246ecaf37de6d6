/*
 * Generates, compiles or runs tests for classes that already have input YAML files, with no git
 * diff and no credit checks or charges. main reads seven positional arguments and builds a map
 * from class name to YAML path out of the test resources directory. It sends one CITaskContext per
 * entry to processCIStatus, which dispatches on the status argument. Generated tests go under
 * <root>/.ixnevio/cliCodelessTests instead of testJavaSrcDir, which is only logged. After the
 * loop, for every status including generation, the test result output file is handed to
 * TestResultExporter.
 */
package ai.ixnevio.unit;

import ai.ixnevio.core.cli.facade.TestingServicesFacade;
import ai.ixnevio.core.cli.facade.TestingServicesFacadeFactory;
import ai.ixnevio.test.executor.util.TestResultExporter;
import ai.ixnevio.test.service.UnitTestExecutorServiceImpl;
import ai.ixnevio.unit.utils.IxnevioCLIUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IxnevioCLITestGeneratorCodeless {
    public static void main(String[] args) {
        // Exactly seven arguments are required; otherwise the codeless usage text is logged and
        // nothing runs.
        if (args.length != 7) {
            IxnevioCLIUtil.logExpectedArgumentsCodeless();
            return;
        }

        // Input parameters
        String projectRoot = args[0];  // e.g., "/Users/user/path/to/project" or "."
        String moduleName = args[1];  // e.g.,"example"
        String testingFramework = args[2];  // e.g., "junit", "testng"
        String testLibraryVersion = args[3];  // e.g., "5.10.1"
        String testJavaSrcDir = args[4];  // e.g., "src/test/java"
        String ciStatus = args[5];  // e.g., "IXNEVIO_TEST_GENERATION", "IXNEVIO_TEST_COMPILATION", "IXNEVIO_TEST_EXECUTION" or ""
        String testResourcesSrcDir = args[6];  // e.g., "src/test/resources"

        // Adjust project root and log arguments
        projectRoot = IxnevioCLIUtil.processProjectRoot(projectRoot, moduleName);
        String finalProjectRoot = projectRoot;
        IxnevioCLIUtil.logArgumentsCodeless(projectRoot, moduleName, testingFramework, testLibraryVersion, testJavaSrcDir, ciStatus);
        log.info("testResourcesSrcDir: {}", testResourcesSrcDir);

        // Define module path
        String modulePath = Paths.get(finalProjectRoot, moduleName).toString();

        // Create facade for testing services
        TestingServicesFacade facade = TestingServicesFacadeFactory.createCodelessFacade();
        // Only a null facade stops the run; unlike the diff-based CLI, no credit check is made.
        if (facade == null) {
            log.warn("CI Test generation aborted: Issue with initializing the service");
            return;
        }

        // Delete existing test result file if it exists
        String testResultFile = IxnevioCLIUtil.getTestResultFile(finalProjectRoot);
        // Removed before the loop, so no result file from an earlier run is left in place.
        IxnevioCLIUtil.deleteFileIfExists(testResultFile);

        // Process input YAML files
        Map<String, String> classToYamlMap = IxnevioCLIUtil.buildClassToYamlMap(testResourcesSrcDir);

        // With an empty map nothing is generated, compiled or run, but the result export below
        // still happens.
        classToYamlMap.forEach((sourceClass, yamlFilePath) -> {
            log.info("Class under test: {}", sourceClass);

            // Prepare paths for generated test
            String testFilePath = new File(finalProjectRoot + IxnevioCLIUtil.FILE_SEPARATOR + ".ixnevio" + IxnevioCLIUtil.FILE_SEPARATOR + "cliCodelessTests" + IxnevioCLIUtil.FILE_SEPARATOR,
                    sourceClass.replace('.', IxnevioCLIUtil.CHAR_FILE_SEPARATOR) + "IxnevioGeneratedTest.java").getAbsolutePath();
            // For com.example.Foo on a '/' separator, the file is
            // <root>/.ixnevio/cliCodelessTests/com/example/FooIxnevioGeneratedTest.java and the
            // class is com.example.FooIxnevioGeneratedTest. Both are rebuilt the same way for
            // every status, so a compilation or execution run uses the path a generation run
            // passed to generateUnitTest.
            String testClassFilePath = sourceClass + "IxnevioGeneratedTest";

            // Create task context and process
            CITaskContext context = new CITaskContext(ciStatus, finalProjectRoot, sourceClass, modulePath,
                    facade, yamlFilePath, testFilePath, testClassFilePath,
                    testingFramework, testLibraryVersion, "");
            // An empty diff path is passed because this flow has no diff file, and the
            // processCIStatus below never reads it.
            processCIStatus(context);
        });

        // Export and print failed test results
        File testResultFileOutputFile = IxnevioCLIUtil.getTestResultOutputFile(finalProjectRoot);
        try {
            // Only an IOException is caught here, and it is logged as a warning rather than
            // stopping the program.
            new TestResultExporter().printFailedTestResultsAndExitIfFailed(testResultFileOutputFile);
        } catch (IOException e) {
            log.warn("Error writing test execution results: " + e.getMessage());
        }
    }

    /**
     * Unlike the diff-based dispatcher, the generation branch creates no YAML, because each YAML
     * path comes from the resource map, and it consumes no credits.
     */
    private static void processCIStatus(CITaskContext context) {
        switch (context.ciStatus()) {
            case "IXNEVIO_TEST_GENERATION" -> {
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
                } catch (Exception e) {
                    log.error("Failed to generate unit tests due to IO exception: {}", e.getMessage());
                }
            }
            case "IXNEVIO_TEST_COMPILATION" -> {
                // Compile tests
                log.info("Starting unit test compilation...");
                try {
                    UnitTestExecutorServiceImpl unitTestExecutorService = new UnitTestExecutorServiceImpl();
                    unitTestExecutorService.compileTests(context.testingFramework(), context.finalProjectRoot(),
                            context.testFilePath(), context.testClassFilePath());
                    log.info("Unit test compilation completed.");
                } catch (Exception e) {
                    log.error("An error occurred while compiling tests", e);
                }
                // Logged after the catch, so it appears even when compilation threw.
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
