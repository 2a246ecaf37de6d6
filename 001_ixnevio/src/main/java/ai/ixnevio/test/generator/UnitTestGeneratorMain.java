package ai.ixnevio.test.generator;

import ai.ixnevio.core.cli.facade.TestingServicesFacade;
import ai.ixnevio.core.cli.facade.TestingServicesFacadeFactory;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

/**
 * Command-line entry point that hands five positional arguments to the testing services facade.
 */
@Slf4j
public class UnitTestGeneratorMain {

    /**
     * Main method to run the unit test generation process.
     *
     * <p> Need 5 input arguments </p>
     * <p>  First input argument is root directory of project or module ex: $HOME_DIRECTORY/dev/code/project/</p>
     * <p> Second input argument is testing platform to used for execution ex: JUnitPlatformTestFramework, JUnitTestFramework, TestNGTestFramework</p>
     * <p> Third input argument of directory path where input parameter yaml is present ex: $HOME_DIRECTORY/dev/code/project/$moduleName/$TEST_DIRECTORY/$FILE_PATH/$FILENAME</p>
     * <p> Fourth input argument is Junit version which needs to be used ex: 5.9 </p>
     * <p> Fifth input argument is path of the test class creation: $HOME_DIRECTORY/project/$TEST_DIRECTORY/$FILE_PATH/$FILENAME*IxnevioGeneratedTest.java </p>
     */
    public static void main(String[] args) throws IOException {
        // Fewer than five arguments only logs the usage and returns, without a nonzero exit
        // status. Arguments after the fifth are ignored.
        if (args.length < 5) {
            log.warn("### Unit test generation process need 5 input arguments ### ");
            log.warn("# First input argument is root directory of project or module ex: $HOME_DIRECTORY/dev/code/project/");
            log.warn("# Second input argument is testing platform to used for execution ex: JUnitPlatformTestFramework, JUnitTestFramework, TestNGTestFramework");
            log.warn("# Third input argument of directory path where input parameter yaml is present ex: $HOME_DIRECTORY/dev/code/project/$moduleName/$TEST_DIRECTORY/$FILE_PATH/$FILENAME");
            log.warn("# Fourth input argument is Junit version which needs to be used ex: 5.9 ");
            log.warn("# Fifth input argument is path of the test class creation: $HOME_DIRECTORY/project/$TEST_DIRECTORY/$FILE_PATH/$FILENAME*IxnevioGeneratedTest.java ");
            return;
        }

        String projectRoot = args[0];
        String testingFramework = args[1];
        String yamlPath = args[2];
        String testLibraryVersion = args[3];
        String testPath = args[4];

        // Initialize Facade
        TestingServicesFacade facade = TestingServicesFacadeFactory.createFacade();
        // A null facade also ends with a log entry only, not a nonzero exit status.
        if (facade == null) {
            log.error("Failed to initialize the Testing Services Facade.");
            return;
        }
        facade.generateUnitTest(projectRoot, testingFramework, yamlPath, testLibraryVersion, testPath);
    }
}
