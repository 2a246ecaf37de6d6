package ai.ixnevio.test.generator.yaml.service;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TestClassUtil;
import ai.ixnevio.core.context.ContextWrapper;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.generator.engine.TestCreationEngine;
import ai.ixnevio.core.settings.TestLibraryVersion;
import ai.ixnevio.test.commons.classloader.DefaultClassLoader;
import ai.ixnevio.test.commons.platform.UnitTestPlatform;
import ai.ixnevio.test.commons.platform.UnitTestPlatformFactory;
import ai.ixnevio.core.cli.service.YamlLoader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLClassLoader;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Service implementation responsible for coordinating unit test generation from YAML files. */
public class UnitTestGenerationServiceImpl implements UnitTestGenerationService {
  private static final Logger log = LoggerFactory.getLogger(UnitTestGenerationServiceImpl.class);

  @Override
  public void generateUnitTestFromYaml(
      String projectRoot,
      String testingFramework,
      String yamlPath,
      String testLibraryVersion,
      String testPath)
      throws IOException {
    // Takes the major number from the running JVM, e.g. "17.0.2" gives 17.
    int javaVersion = extractMajorVersion(System.getProperty("java.version"));
    // The execution context holder is set before any test is generated.
    setUpClassLoader(projectRoot);
    generateUnitTest(testingFramework, yamlPath, testLibraryVersion, javaVersion, testPath);
  }

  public void generateUnitTest(
      String testingFramework,
      String yamlPath,
      String testLibraryVersion,
      int javaVersion,
      String testPath)
      throws IOException {
    // Resolve the unit test platform for the testing framework.
    final UnitTestPlatform instance =
        UnitTestPlatformFactory.getInstance().get(testingFramework);

    // Load the YAML file containing test inputs
    Map<String, TestInputParameters> testInputParameters =
        YamlLoader.getInstance().loadYamlFiles(yamlPath);

    // Generate test content for each input parameter and save it to the test file
    for (Map.Entry<String, TestInputParameters> entry : testInputParameters.entrySet()) {
      TestInputParameters testInputParameter = entry.getValue();
      TestCreationEngine engine =
          new TestCreationEngine(
              testInputParameter,
              instance.template(),
              new TestLibraryVersion(
                  instance.library(), testLibraryVersion),
              testInputParameter.getTargetClass().getPackageName(),
              null,
              null,
              javaVersion);

      String testContent = engine.generate();
      // testPath is the test file of a single entry; with several, each entry's file is named after
      // its test class beside it.
      File file = testInputParameters.size() == 1 ? new File(testPath)
          : new File(new File(testPath).getParentFile(), TestClassUtil.getFileFromTemplateSuffix(
              instance.template(),
              ClassUtil.extractClassName(testInputParameter.getTargetClass().getFullClassName())));
      // Write the generated test content to the test file
      try {
        // If the directories cannot be created, this entry is skipped instead of ending the run.
        if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
          log.error(
              "Failed to create the parent directories for the file: {}", file.getAbsolutePath());
          continue;
        }
        // createNewFile returns false when the file already exists. That case counts as success;
        // only a still-absent file is an error.
        if (!file.createNewFile() && !file.exists()) {
          log.error("Failed to create the file: {}", file.getAbsolutePath());
          continue;
        }
        try (FileWriter writer = new FileWriter(file)) {
          writer.write(testContent);
          log.info("Test generation file created successfully!");
        }
      } catch (IOException e) {
        log.error("Test generation failed: {}", e.getMessage(), e);
      }
    }
  }

  /**
   * Only the part before the first dot is parsed, e.g. "21.0.1" gives 21 and "21" gives 21. A
   * non-numeric first part throws NumberFormatException.
   */
  public int extractMajorVersion(String version) {
    String[] parts = version.split("\\.");
    return Integer.parseInt(parts[0]);
  }

  private void setUpClassLoader(String projectRoot) {
    DefaultClassLoader defaultClassLoader = new DefaultClassLoader();
    URLClassLoader urlClassLoader = defaultClassLoader.load(projectRoot, null);

    // The context name is the last segment after "/", e.g. "/work/app" gives "app". Trailing "/"
    // characters are ignored. A path without "/" is used whole.
    String trimmedRoot = projectRoot.replaceAll("/+$", "");
    ExecutionContextHolder.set(
        new ContextWrapper(trimmedRoot.substring(trimmedRoot.lastIndexOf("/") + 1), urlClassLoader));
  }
}
