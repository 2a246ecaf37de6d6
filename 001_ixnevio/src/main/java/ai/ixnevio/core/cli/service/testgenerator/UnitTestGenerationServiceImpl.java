/*
 * Loads test input parameters from YAML, generates one test class source per entry with the chosen
 * platform's template and library, and writes each to disk. The interface entry point reads the
 * running JVM's major version and replaces the shared ExecutionContextHolder context with a loader
 * over the project root. It then delegates to generateUnitTest, which callers may also invoke
 * directly with their own Java version. File creation and write failures are logged per entry and
 * the loop moves on, so one bad entry does not stop the others.
 */
package ai.ixnevio.core.cli.service.testgenerator;

import ai.ixnevio.core.cli.service.YamlLoader;
import ai.ixnevio.core.common.constants.CLIConstants;
import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TestClassUtil;
import ai.ixnevio.core.context.ContextWrapper;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.facade.GeneratorParameters;
import ai.ixnevio.core.facade.TestCodeGenerator;
import ai.ixnevio.core.settings.TestLibraryVersion;
import ai.ixnevio.test.commons.classloader.DefaultClassLoader;
import ai.ixnevio.test.commons.platform.UnitTestPlatform;
import ai.ixnevio.test.commons.platform.UnitTestPlatformFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UnitTestGenerationServiceImpl implements UnitTestGenerationService  {


    @Override
    public void generateUnitTestFromYaml(String projectRoot, String platform, String yamlPath, String frameworkVersion, String outputPath) throws IOException {
        // The major version is the text before the first dot: "17.0.2" gives 17, while "1.8.0_292"
        // gives 1.
        int javaVersion = extractMajorVersion(System.getProperty("java.version"));
        // The context is replaced before generation starts, so anything generation reads from
        // ExecutionContextHolder sees the new loader.
        setUpClassLoader(projectRoot);
        generateUnitTest(platform, yamlPath, frameworkVersion, javaVersion, outputPath);
    }

    public void generateUnitTest(String platform, String yamlPath, String frameworkVersion, int javaVersion, String outputPath) throws IOException {
        // One platform instance supplies the template and library name for every entry in the
        // loop.
        UnitTestPlatform instance = UnitTestPlatformFactory.getInstance().get(platform);
        // Only the map's values drive generation; the keys are not read.
        Map<String, TestInputParameters> testInputParameters = YamlLoader.getInstance().loadYamlFiles(yamlPath);
        for (Map.Entry<String, TestInputParameters> entry : testInputParameters.entrySet()) {
            TestInputParameters testInputParameter = entry.getValue();
            String fullClassName = testInputParameter.getTargetClass().getFullClassName();
            // The test file name is the result of ClassUtil.extractClassName with
            // IxnevioGeneratedTest appended.
            String testFileName = ClassUtil.extractClassName(fullClassName) + "IxnevioGeneratedTest";
            // The library version pairs the platform's library with the caller-supplied framework
            // version, the same for every entry.
            GeneratorParameters generatorParameters = new GeneratorParameters(testFileName, testInputParameter, instance.template(), new TestLibraryVersion(instance.library(), frameworkVersion), null, null, javaVersion, true);

            String testContent = new TestCodeGenerator().generateTestCode(generatorParameters);

            // outputPath is the test file of a single entry; with several, each entry's file is named
            // after its test class beside it.
            File file = testInputParameters.size() == 1 ? new File(outputPath)
                    : new File(new File(outputPath).getParentFile(), testFileName + TestClassUtil.EXTENSION);

            // An IOException here aborts only the current entry; the catch below lets the loop
            // continue with the next one.
            try {
                // Ensure the parent directories exist
                if (file.getParentFile() != null && !file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                    log.error("Failed to create the parent directories for the file: {}", file.getAbsolutePath());
                    // Skipping leaves no file for this entry, and nothing is reported to the
                    // caller besides the log line.
                    continue;
                }

                // Create the file if it doesn't exist
                if (!file.createNewFile() && !file.exists()) {
                    log.error("Failed to create the file: {}", file.getAbsolutePath());
                    continue;
                }

                // createNewFile returns false for an existing file, which is not treated as
                // failure; FileWriter then truncates it, so an earlier run's test file is
                // replaced.
                try (FileWriter writer = new FileWriter(file)) {
                    writer.write(testContent);
                    log.info("Test generation file created successfully!");
                }
            } catch (IOException e) {
                // The exception is logged with its stack trace and not rethrown.
                log.error("Test generation failed: {}", e.getMessage(), e);
            }
        }
    }

    /**
     * A version without a dot is parsed whole, so "21" gives 21; a first part that is not purely
     * digits, such as "21-ea", makes parseInt throw NumberFormatException.
     */
    public int extractMajorVersion(String version) {
        String[] parts = version.split("\\.");
        return Integer.parseInt(parts[0]);
    }

    private void setUpClassLoader(String projectRoot) {
        DefaultClassLoader defaultClassLoader = new DefaultClassLoader();
        // The current context is read before it is replaced, so ExecutionContextHolder must
        // already hold one when this runs.
        URLClassLoader urlClassLoader = defaultClassLoader.load(projectRoot, ExecutionContextHolder.get().getClassLoader().getClassLoader());
        // The context is named after the last path segment, ignoring trailing separators; with no
        // separator lastIndexOf gives -1, so the whole projectRoot is used. The new loader delegates
        // to the previous context's loader.
        String trimmedRoot = projectRoot.replaceAll(Pattern.quote(CLIConstants.FILE_SEPARATOR) + "+$", "");
        // If the separator is "/", then "/home/u/proj//" trims to "/home/u/proj" and the context
        // is named "proj".
        ExecutionContextHolder.set(new ContextWrapper(trimmedRoot.substring(trimmedRoot.lastIndexOf(CLIConstants.FILE_SEPARATOR) + 1), urlClassLoader));
    }
}
