/*
 * Command-line entry point that reads the project root, testing framework name, test file path and
 * class name, then compiles and runs that test through UnitTestExecutorServiceImpl.
 */
package ai.ixnevio.test.executor;

import ai.ixnevio.test.service.UnitTestExecutorServiceImpl;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UnitTestExecutorMain {

    public static void main(String[] args) throws IOException {
        // With fewer than four arguments it only logs usage and returns; any arguments past the
        // fourth are ignored.
        if (args.length < 4) {
            log.warn("### Unit test execution process need 4 input arguments ### ");
            log.warn("# First input argument is root directory of project or module ex: $HOME_DIRECTORY/dev/code/project/");
            log.warn("# Second input argument is testing platform to used for execution ex: JUnitPlatformTestFramework, JUnitTestFramework, TestNGTestFramework");
            log.warn("# Third input argument is absolute path of test file which needs to be compiled and executed ex: $HOME_DIRECTORY/project/$TEST_DIRECTORY/$FILE_PATH/$FILENAME*IxnevioGeneratedTest.java ");
            log.warn("# Fourth input argument is canonical name of the class which needs to be compiled and executed ex: ai.abc.module.directory.XYZIxnevioGeneratedTest");
            return;
        }
        String projectRoot = args[0];
        String testingFramework = args[1];
        String testFilePath = args[2];
        String className = args[3];

        UnitTestExecutorServiceImpl unitTestExecutorService = new UnitTestExecutorServiceImpl();
        unitTestExecutorService.compileTests(testingFramework, projectRoot, testFilePath, className);
        // Compilation runs before execution, and execution gets null as its fifth argument.
        unitTestExecutorService.executeTests(testingFramework, projectRoot, testFilePath, className, null);
    }

}
