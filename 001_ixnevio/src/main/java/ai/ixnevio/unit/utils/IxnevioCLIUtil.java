/*
 * Static helpers for the command-line entry points: they log the expected and received arguments
 * for the branch-based and codeless runs, trim a trailing module folder off the project root,
 * locate and clear the test result YAML, and index codeless YAML files by the class each one
 * names. The methods share only the constants and the logger, and none depends on another being
 * called first. getTestResultFile delegates to getTestResultOutputFile, so both always resolve the
 * same path.
 */
package ai.ixnevio.unit.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IxnevioCLIUtil {
  private static final Logger log = LoggerFactory.getLogger(IxnevioCLIUtil.class);

  public static final String FILE_SEPARATOR = File.separator;
  public static final char CHAR_FILE_SEPARATOR = File.separatorChar;

  /**
   * The file the test runs append their results to (see Junit5ExecutionPlatform).
   */
  private static final String TEST_RESULT_FILE = ".ixnevio" + FILE_SEPARATOR + "test_execution_result.yaml";

  /**
   * A hand-written codeless YAML is recognised by this ending, as in YamlLoader.
   */
  private static final String CODELESS_YAML_SUFFIX = "codeless.yaml";

  /**
   * Lists the nine positional arguments in the order the branch-based run reads them; logArguments
   * echoes the same nine values once they are parsed.
   */
  public static void logExpectedArguments() {
    log.info("Expected arguments:");
    log.info("1. projectRoot (String): The root directory of the project. (e.g., /Users/userName/projectName)");
    log.info("2. moduleName (String): The name of the module. (e.g., core)");
    log.info("3. testingFramework (String): The testing framework to be used. (e.g., JUnitPlatformTestFramework)");
    log.info("4. testLibraryVersion (String): The version of the test library. (e.g., 5.9)");
    log.info("5. testJavaSrcDir (String): The directory of the Java source files for tests. (e.g., src/test/java)");
    log.info("6. sourceBranch (String): The source branch name that is to be merged. (e.g., feature_branch_name)");
    log.info("7. targetBranch (String): The target branch name where the pr is pointing to. (e.g., master)");
    log.info("8. allClasses (boolean): Whether to include all classes. (e.g., true or false)");
    log.info("9. ciStatus (String): Selection of stage of test cycle (yaml-and-test-generation or compile-and-execute)");
  }

  /**
   * The codeless run takes seven positional arguments and has no branch or allClasses arguments;
   * logArgumentsCodeless echoes the first six.
   */
  public static void logExpectedArgumentsCodeless() {
    log.info("Expected arguments:");
    log.info("1. projectRoot (String): The root directory of the project. (e.g., /Users/userName/projectName)");
    log.info("2. moduleName (String): The name of the module. (e.g., core)");
    log.info("3. testingFramework (String): The testing framework to be used. (e.g., JUnitPlatformTestFramework)");
    log.info("4. testLibraryVersion (String): The version of the test library. (e.g., 5.9)");
    log.info("5. testJavaSrcDir (String): The directory of the Java source files for tests. (e.g., src/test/java)");
    log.info("6. ciStatus (String): Selection of stage of test cycle (IXNEVIO_TEST_GENERATION, IXNEVIO_TEST_COMPILATION or IXNEVIO_TEST_EXECUTION)");
    log.info("7. testResourcesSrcDir (String): The directory holding the codeless YAML files. (e.g., src/test/resources)");
  }

  /**
   * Removes the last path segment when it equals moduleName, e.g. "/Users/u/proj/core" with "core"
   * gives "/Users/u/proj", while "/Users/u/proj" with "core" comes back unchanged. Segments are
   * split on "/" only.
   */
  public static String processProjectRoot(String projectRoot, String moduleName) {
    // split drops trailing empty strings, so "/a/core/" still matches and becomes "/a/".
    if (moduleName.equals(projectRoot.split("/")[projectRoot.split("/").length - 1])) {
      // Strip only the trailing module segment, not every "/moduleName" in the path
      int moduleIndex = projectRoot.lastIndexOf("/" + moduleName);
      // The index is -1 only when projectRoot is exactly moduleName with no slash before it; the
      // string is then returned as is.
      if (moduleIndex >= 0) {
        projectRoot = projectRoot.substring(0, moduleIndex)
            + projectRoot.substring(moduleIndex + moduleName.length() + 1);
      }
    }
    return projectRoot;
  }

  public static void logArguments(String projectRoot, String moduleName, String testingFramework,
      String testLibraryVersion, String testJavaSrcDir, String sourceBranch, String targetBranch, boolean allClasses, String ciStatus) {
    log.info("projectRoot: {}", projectRoot);
    log.info("moduleName: {}", moduleName);
    log.info("testingFramework: {}", testingFramework);
    log.info("testLibraryVersion: {}", testLibraryVersion);
    log.info("testJavaSrcDir: {}", testJavaSrcDir);
    log.info("sourceBranch: {}", sourceBranch);
    log.info("targetBranch: {}", targetBranch);
    log.info("allClasses: {}", allClasses);
    log.info("ciStatus: {}", ciStatus);
  }

  public static void logArgumentsCodeless(String projectRoot, String moduleName, String testingFramework,
      String testLibraryVersion, String testJavaSrcDir, String ciStatus) {
    log.info("projectRoot: {}", projectRoot);
    log.info("moduleName: {}", moduleName);
    log.info("testingFramework: {}", testingFramework);
    log.info("testLibraryVersion: {}", testLibraryVersion);
    log.info("testJavaSrcDir: {}", testJavaSrcDir);
    log.info("ciStatus: {}", ciStatus);
  }

  public static String getTestResultFile(String projectRoot) {
    return getTestResultOutputFile(projectRoot).getPath();
  }

  /**
   * The relative child is resolved against projectRoot, giving
   * projectRoot/.ixnevio/test_execution_result.yaml; the file itself is neither created nor
   * checked.
   */
  public static File getTestResultOutputFile(String projectRoot) {
    return new File(projectRoot, TEST_RESULT_FILE);
  }

  /**
   * Logs only when a file was really removed, since deleteIfExists returns false for a missing
   * path. An IOException, such as one for a non-empty directory, is logged and swallowed, so
   * callers carry on.
   */
  public static void deleteFileIfExists(String filePath) {
    try {
      if (Files.deleteIfExists(Path.of(filePath))) {
        log.info("Deleted previous file: {}", filePath);
      }
    } catch (IOException e) {
      log.warn("Could not delete {}: {}", filePath, e.getMessage());
    }
  }

  public static void checkFileExists(String filePath) throws FileNotFoundException {
    // isFile is false both for a missing path and for a directory, so either case throws.
    if (!new File(filePath).isFile()) {
      throw new FileNotFoundException("Test file not found: " + filePath);
    }
  }

  /**
   * Maps the class named by the "class" key of each codeless YAML (a file ending in
   * Codeless.yaml, any case) under the folder and its subfolders to that file's absolute path.
   * A file without a class, or one that cannot be read, is skipped with a warning.
   */
  public static Map<String, String> buildClassToYamlMap(String testResourcesSrcDir) {
    // Insertion order plus the sorted file list makes the map order repeatable; when two files
    // name the same class, the later path wins the value but the key keeps its first position.
    Map<String, String> classToYamlMap = new LinkedHashMap<>();
    Path root = Path.of(testResourcesSrcDir);
    if (!Files.isDirectory(root)) {
      log.warn("No codeless YAML folder: {}", testResourcesSrcDir);
      return classToYamlMap;
    }
    ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());
    List<Path> yamlFiles;
    // Try-with-resources closes the directory walk, which holds open directory handles until
    // closed.
    try (Stream<Path> files = Files.walk(root)) {
      yamlFiles = files.filter(Files::isRegularFile)
          .filter(file -> file.getFileName().toString().toLowerCase().endsWith(CODELESS_YAML_SUFFIX))
          .sorted()
          .toList();
    } catch (IOException e) {
      log.warn("Could not list codeless YAML files in {}: {}", testResourcesSrcDir, e.getMessage());
      return classToYamlMap;
    }
    for (Path yamlFile : yamlFiles) {
      try {
        // get returns null when the key is absent. A non-scalar value gives empty text and so
        // counts as blank.
        JsonNode className = yamlMapper.readTree(yamlFile.toFile()).get("class");
        if (className == null || className.asText().isBlank()) {
          log.warn("Codeless YAML without a class: {}", yamlFile);
          continue;
        }
        // Surrounding spaces are trimmed from the key, and the stored path is absolute whether or
        // not the folder argument was relative.
        classToYamlMap.put(className.asText().trim(), yamlFile.toAbsolutePath().toString());
      } catch (IOException e) {
        log.warn("Could not read codeless YAML {}: {}", yamlFile, e.getMessage());
      }
    }
    return classToYamlMap;
  }

  private IxnevioCLIUtil() {
    // Private constructor to prevent instantiation
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
