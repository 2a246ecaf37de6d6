/*
 * Maven-configured variant of diff-based test generation that reads its settings through
 * ReadMavenConfig instead of program arguments and always generates. It writes the classes that
 * changed between sourceBranch and targetBranch to <root>/.ixnevio/<module>_diff.txt and checks
 * credits on the facade. Then, for each non-blank class in that file, it generates input YAML and
 * a unit test, charging one credit per generated test and sending the total at the end. The
 * ixnevioCliStatus entry is read and logged but decides nothing, and no compilation or execution
 * happens here.
 */
package ai.ixnevio.unit;

import ai.ixnevio.core.cli.facade.TestingServicesFacade;
import ai.ixnevio.core.cli.facade.TestingServicesFacadeFactory;
import ai.ixnevio.unit.service.GetGitDiffForPackageServiceImpl;
import ai.ixnevio.unit.utils.ReadMavenConfig;
import ai.ixnevio.unit.utils.IxnevioCLIUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.jgit.api.errors.GitAPIException;

@Slf4j
public class IxnevioCLITestGeneratorMaven {
    public static void main(String[] args) throws IOException, GitAPIException {
        Map<String, String> cliConfig =  ReadMavenConfig.readConfigFile();
        // Only the entry count is checked, not the key names.
        if( cliConfig.size() != 9) {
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
        // Only "true" in any letter case turns this on; a missing or different value gives false.
        boolean runTestForAllClasses = Boolean.parseBoolean(cliConfig.get("runTestForAllClasses"));
        String ciStatus = cliConfig.get("ixnevioCliStatus");

        projectRoot = IxnevioCLIUtil.processProjectRoot(projectRoot, moduleName);
        String finalProjectRoot = projectRoot;
        IxnevioCLIUtil.logArguments(projectRoot, moduleName, testingFramework, testLibraryVersion, testJavaSrcDir,
                sourceBranch, targetBranch, runTestForAllClasses, ciStatus);

        String modulePath = String.valueOf(Paths.get(finalProjectRoot, moduleName));
        String filePath = new File(finalProjectRoot, ".ixnevio" + IxnevioCLIUtil.FILE_SEPARATOR + moduleName + "_diff.txt").getAbsolutePath();

        GetGitDiffForPackageServiceImpl getGitDiffForPackageService = new GetGitDiffForPackageServiceImpl();
        // The diff runs before the credit check, so it is written even when the run is then
        // aborted for lack of credits.
        getGitDiffForPackageService.getGitDiff(moduleName, sourceBranch, targetBranch, filePath, runTestForAllClasses);

        TestingServicesFacade facade = TestingServicesFacadeFactory.createFacade();
        if (facade == null || !facade.hasCreditsAvailable()) {
            log.warn("CI Test generation aborted: User has no available credits.");
            return;
        }

        String testResultFile = IxnevioCLIUtil.getTestResultFile(finalProjectRoot);
        IxnevioCLIUtil.deleteFileIfExists(testResultFile);

        // Same file as filePath above, reached through plain string concatenation rather than
        // File.
        String pathToSaveGitDiff = finalProjectRoot + IxnevioCLIUtil.FILE_SEPARATOR + ".ixnevio" + IxnevioCLIUtil.FILE_SEPARATOR + moduleName + "_diff.txt";
        List<String> classUnderTest = GetGitDiffForPackageServiceImpl.readLinesFromFile(pathToSaveGitDiff);
        classUnderTest.stream()
                .map(String::trim)
                .filter(sourceClass -> !sourceClass.isEmpty())
                .forEach(sourceClass -> {
                    log.info("Class under test: {}", sourceClass);

                    String yamlFilePath = new File(finalProjectRoot, ".ixnevio" + IxnevioCLIUtil.FILE_SEPARATOR + sourceClass.replace('.', IxnevioCLIUtil.CHAR_FILE_SEPARATOR) + "InputParameters.yaml").getAbsolutePath();
                    // getAbsolutePath resolves a relative testJavaSrcDir against the JVM working
                    // directory, not against finalProjectRoot.
                    String testFilePath = new File(testJavaSrcDir, sourceClass.replace('.', IxnevioCLIUtil.CHAR_FILE_SEPARATOR) + "IxnevioGeneratedTest.java").getAbsolutePath();

                    log.info("Starting YAML generation...");
                    try {
                        facade.generateYaml(finalProjectRoot, sourceClass, modulePath);

                        log.info("YAML generation completed.");
                    } catch (Exception e) {
                        // The class and the diff path go to removeFileWithFailedYamlGeneration,
                        // and the return leaves only this lambda call, so the loop moves on to the
                        // next class without generating a test or charging a credit.
                        GetGitDiffForPackageServiceImpl.removeFileWithFailedYamlGeneration(pathToSaveGitDiff, sourceClass);
                        log.error("Failed to create yaml due to IO exception: {}", e.getMessage());
                        return;
                    }

                    log.info("Starting unit test generation...");
                    try {
                        facade.generateUnitTest(
                                finalProjectRoot,
                                testingFramework,
                                yamlFilePath,
                                testLibraryVersion,
                                testFilePath
                        );
                        log.info("Unit test generation completed.");
                        // Reached only when generateUnitTest returns normally, so each credit
                        // matches one generated test.
                        facade.consumeCredits(1L);
                    } catch (Exception e) {
                        log.error("Failed to generate unit tests due to IO exception: {}", e.getMessage());
                    }
                });

        facade.sendConsumedCredits();
    }
}
