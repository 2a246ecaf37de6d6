/*
 * Runs the diff-driven flow with the status IXNEVIO_TEST_EXECUTION. For each class, it checks that
 * the generated source exists, then loads and runs the already compiled test class.
 */
package ai.ixnevio.unit;

import ai.ixnevio.test.service.UnitTestExecutorServiceImpl;
import ai.ixnevio.unit.utils.IxnevioCLIUtil;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IxnevioCLIExecutorMaven extends IxnevioCLIBaseMaven {

	public static void main(String[] args) {
		new IxnevioCLIExecutorMaven().execute("IXNEVIO_TEST_EXECUTION");
	}

	@Override
	protected void execute(String testingFramework, String finalProjectRoot, String testFilePath, String testClassFilePath) {

		log.info("Starting unit test execution...");

		try {
			IxnevioCLIUtil.checkFileExists(testFilePath);

			UnitTestExecutorServiceImpl unitTestExecutorService = new UnitTestExecutorServiceImpl();
			// The class name serves as the name to load, the source path is used only if cases
			// fail, and null is passed as the class loader argument.
			unitTestExecutorService.executeTests(testingFramework, finalProjectRoot, testFilePath, testClassFilePath, null);
		} catch (Exception e) {
			log.error("An error occurred while executing tests", e);
		}

		log.info("Unit test execution completed...");
	}
}
