/*
 * Maven-configured codeless test generation: settings come from ReadMavenConfig, the class-to-YAML
 * map is built from testResourceDir, and each class gets a generated test under
 * <root>/.ixnevio/cliCodelessTests. No git diff, credit accounting, compilation, execution or
 * result export happens here.
 */
package ai.ixnevio.unit;

import ai.ixnevio.core.cli.facade.TestingServicesFacade;
import ai.ixnevio.core.cli.facade.TestingServicesFacadeFactory;
import ai.ixnevio.unit.utils.ReadMavenConfig;
import ai.ixnevio.unit.utils.IxnevioCLIUtil;

import java.io.File;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IxnevioCLITestGeneratorMavenCodeless {
    public static void main(String[] args) {
        Map<String, String> cliConfig =  ReadMavenConfig.readConfigFile();
        // Exactly seven config entries are required; only their count is checked, not their keys.
        if (cliConfig.size() != 7) {
            IxnevioCLIUtil.logExpectedArgumentsCodeless();
            return;
        }
        String projectRoot = cliConfig.get("projectRoot");
        String moduleName = cliConfig.get("moduleName");
        String testingFramework = cliConfig.get("testingFramework");
        String testLibraryVersion = cliConfig.get("testingFrameworkVersion");
        String testJavaSrcDir = cliConfig.get("testJavaSrcDir");
        String ciStatus = cliConfig.get("ixnevioCliStatus");
        String testResourceDir = cliConfig.get("testResourceDir");

        projectRoot = IxnevioCLIUtil.processProjectRoot(projectRoot, moduleName);
        // An effectively final copy of the reassigned projectRoot, so the lambda below can capture
        // it.
        String finalProjectRoot = projectRoot;
        IxnevioCLIUtil.logArgumentsCodeless(projectRoot, moduleName, testingFramework, testLibraryVersion, testJavaSrcDir, ciStatus);

        // Log resource directory information
        log.info("testResourceDir: {}", testResourceDir);

        // Initialize services
        TestingServicesFacade facade = TestingServicesFacadeFactory.createCodelessFacade();
        // Only a null facade stops the run; no credit check is made.
        if (facade == null) {
            log.warn("CI Test generation aborted: Issue with initializing the service");
            return;
        }

        String testResultFile = IxnevioCLIUtil.getTestResultFile(finalProjectRoot);
        // Removed before generation, even though this flow never runs tests itself.
        IxnevioCLIUtil.deleteFileIfExists(testResultFile);

        // Build map of classes to process
        Map<String, String> classToYamlMap = IxnevioCLIUtil.buildClassToYamlMap(testResourceDir);

        // There is no status dispatch: every run generates tests, and ixnevioCliStatus is only
        // logged.
        classToYamlMap.forEach((sourceClass, yamlPath) -> {
            // Null or blank class names are skipped; this return ends only the callback for this
            // map entry, not main.
            if (sourceClass == null || sourceClass.trim().isEmpty()) {
                return;
            }

            // Log details and generate test
            log.info("Class under test: {}", sourceClass);
            // For example, com.example.Foo maps to
            // <root>/.ixnevio/cliCodelessTests/com/example/FooIxnevioGeneratedTest.java,
            // regardless of testJavaSrcDir.
            String testFilePath = new File(finalProjectRoot + IxnevioCLIUtil.FILE_SEPARATOR + ".ixnevio" + IxnevioCLIUtil.FILE_SEPARATOR + "cliCodelessTests" + IxnevioCLIUtil.FILE_SEPARATOR,
                    sourceClass.replace('.', IxnevioCLIUtil.CHAR_FILE_SEPARATOR) + "IxnevioGeneratedTest.java").getAbsolutePath();

            log.info("Starting unit test generation...");
            // The YAML already comes from resources, so nothing is generated before the test; any
            // exception is logged and the loop continues with the next class.
            try {
                facade.generateUnitTest(
                        finalProjectRoot,
                        testingFramework,
                        yamlPath,
                        testLibraryVersion,
                        testFilePath
                );
                // Logged only after generateUnitTest returns normally.
                log.info("testFilePath: {}", testFilePath);
                log.info("Unit test generation completed.");
            } catch (Exception e) {
                log.error("Failed to generate unit tests due to IO exception: {}", e.getMessage());
            }
        });
    }
}
