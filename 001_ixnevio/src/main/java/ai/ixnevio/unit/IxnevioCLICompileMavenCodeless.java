/*
 * Runs the codeless flow with the status IXNEVIO_TEST_COMPILATION. For each class, it checks that
 * the generated test source under the codeless test directory exists, then compiles it into the
 * project's CLI output directory.
 */
package ai.ixnevio.unit;

import ai.ixnevio.test.service.UnitTestExecutorServiceImpl;
import ai.ixnevio.unit.utils.IxnevioCLIUtil;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IxnevioCLICompileMavenCodeless extends BaseIxnevioCodelessCLIForMaven {

	public static void main(String[] args) {
		new IxnevioCLICompileMavenCodeless().execute("IXNEVIO_TEST_COMPILATION");
	}

	@Override
	protected void execute(String testingFramework, String finalProjectRoot, String testFilePath, String testClassFilePath) {

		log.info("Starting unit test compilation...");

		try {
			IxnevioCLIUtil.checkFileExists(testFilePath);
			UnitTestExecutorServiceImpl unitTestExecutorService = new UnitTestExecutorServiceImpl();
			unitTestExecutorService.compileTests(testingFramework, finalProjectRoot, testFilePath, testClassFilePath);
		} catch (Exception e) {
			log.error("An error occurred while compiling tests", e);
		}

		log.info("testFilePath: {}", testFilePath);

		log.info("Unit test compilation completed...");
	}
}
