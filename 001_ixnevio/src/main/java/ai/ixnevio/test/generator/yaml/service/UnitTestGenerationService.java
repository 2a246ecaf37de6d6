package ai.ixnevio.test.generator.yaml.service;

import java.io.IOException;

/**
 * Service for coordinating unit test generation from YAML files.
 */
public interface UnitTestGenerationService {

  /**
   * Generates unit tests from a YAML file within a specified project.
   * Handles the entire process from loading the YAML to writing the generated tests to disk.
   *
   * @param projectRoot         the root directory of the project
   * @param testingFramework    the testing framework to use (e.g., JUNIT)
   * @param yamlPath            the path to the YAML file containing test specifications
   * @param testLibraryVersion  the version of the testing library to use
   * @param testPath            the file where the generated test will be saved
   */
  void generateUnitTestFromYaml(
      String projectRoot,
      String testingFramework,
      String yamlPath,
      String testLibraryVersion,
      String testPath)
      throws IOException;
}
