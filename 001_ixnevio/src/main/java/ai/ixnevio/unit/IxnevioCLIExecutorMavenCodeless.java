/*
 * Runs one already generated codeless test from a Maven entry point. main passes the execution
 * status to the inherited execute, and the override below checks that the test file exists and
 * then runs it with the given framework, project root, test file path and fully qualified test
 * class name.
 */
package ai.ixnevio.unit;

import ai.ixnevio.test.service.UnitTestExecutorServiceImpl;
import ai.ixnevio.unit.utils.IxnevioCLIUtil;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IxnevioCLIExecutorMavenCodeless extends BaseIxnevioCodelessCLIForMaven {
    public static void main(String[] args) {
        new IxnevioCLIExecutorMavenCodeless().execute("IXNEVIO_TEST_EXECUTION");
    }

    @Override
    protected void execute(String testingFramework, String finalProjectRoot, String testFilePath, String testClassFilePath) {
        log.info("Starting unit test execution...");
        // Execute the unit tests
        try {
            IxnevioCLIUtil.checkFileExists(testFilePath);
            UnitTestExecutorServiceImpl unitTestExecutorService = new UnitTestExecutorServiceImpl();
            unitTestExecutorService.executeTests(testingFramework, finalProjectRoot, testFilePath, testClassFilePath, null);
        } catch (Exception e) {
            log.error("An error occurred while executing tests", e);
        }
        log.info("testFilePath: {}", testFilePath);
        log.info("Unit test execution completed...");
    }
}
