package ai.ixnevio.unit.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers only; the private constructor blocks instantiation.
 */
public final class IxnevioCLIUtil {
  private static final Logger log = LoggerFactory.getLogger(IxnevioCLIUtil.class);

  /**
   * The numbers give the position each command-line argument is expected in.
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
   * Changes the path only when its last segment is the module name, e.g. "/Users/u/proj/core" with
   * "core" gives "/Users/u/proj". Any other path is returned unchanged.
   */
  public static String processProjectRoot(String projectRoot, String moduleName) {
    if (moduleName.equals(projectRoot.split("/")[projectRoot.split("/").length - 1])) {
      // Strip only the trailing module segment, not every "/moduleName" in the path
      int moduleIndex = projectRoot.lastIndexOf("/" + moduleName);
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

  /**
   * Throwing here also stops instantiation through reflection.
   */
  private IxnevioCLIUtil() {
    // Private constructor to prevent instantiation
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
