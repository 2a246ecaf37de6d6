/*
 * Runs one stage of unit-test work for a single class, chosen by the seventh argument: YAML
 * generation followed by test generation, test compilation, or test execution. main reads seven
 * positional arguments, derives the module path and the file locations for the class, installs a
 * project class loader from an environment classpath, and hands a CITaskContext to
 * processCIStatus. The class loader is set up before any stage runs, and the execution stage
 * passes the loader held by ExecutionContextHolder to the test run. Exceptions from each stage's
 * service calls are logged, not rethrown.
 */
package ai.ixnevio.unit;

import ai.ixnevio.core.cli.facade.TestingServicesFacade;
import ai.ixnevio.core.cli.facade.TestingServicesFacadeFactory;
import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.test.service.UnitTestExecutorServiceImpl;
import ai.ixnevio.unit.utils.IxnevioCLIUtil;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IxnevioTestGeneratorForVsCodeExtension {

  /**
   * Needs at least seven arguments in fixed order; with fewer, indexing args throws
   * ArrayIndexOutOfBoundsException before anything is logged.
   */
  public static void main(String[] args) {
    String projectRoot = args[0];
    String moduleName = args[1];
    String testingFramework = args[2];
    String testLibraryVersion = args[3];
    String testJavaSrcDir = args[4];
    String srcClass = args[5];
    String ixnevioCliStatus = args[6];

    log.info("Starting {} !", ixnevioCliStatus);

    IxnevioCLIUtil.logArguments(projectRoot, moduleName, testingFramework, testLibraryVersion, testJavaSrcDir, srcClass, "NA",
        false, ixnevioCliStatus);

    String finalProjectRoot = projectRoot;
    // A root that already ends with the module name is used as the module path; otherwise the
    // module is joined on, e.g. root "/p" and module "core" give "/p/core".
    String modulePath = !finalProjectRoot.endsWith(moduleName) ? String.valueOf(Paths.get(finalProjectRoot, moduleName)) : finalProjectRoot;

    TestingServicesFacade facade = TestingServicesFacadeFactory.createFacade();

    // Set up once, before any class is processed, so every stage below sees the same loader.
    setUpClassLoaderForProject(moduleName, ixnevioCliStatus);

    // For example, root "/p" and module "core" give "/p/.ixnevio/core_diff.txt".
    String pathToSaveGitDiff = finalProjectRoot + IxnevioCLIUtil.FILE_SEPARATOR + ".ixnevio" +
        IxnevioCLIUtil.FILE_SEPARATOR + moduleName + "_diff.txt";

    // Only one class is handled per run; a blank or whitespace-only srcClass is filtered out, so
    // no stage runs and only the start and finish lines are logged.
    List<String> classUnderTest = List.of(srcClass);

    classUnderTest.stream()
        .map(String::trim)
        .filter(sourceClass -> !sourceClass.isEmpty())
        .forEach(sourceClass -> {
          log.info("Class under test: {}", sourceClass);

          // Built from the package and simple class name, e.g. "com.x.Foo" becomes
          // "<root>/.ixnevio/<package>/FooInputParameters.yaml", with the package as
          // extractPackageName returns it.
          String yamlFilePath = new File(finalProjectRoot,
              ".ixnevio" + IxnevioCLIUtil.FILE_SEPARATOR +
                  ClassUtil.extractPackageName(sourceClass)
                  + IxnevioCLIUtil.FILE_SEPARATOR + ClassUtil.extractClassName(sourceClass)
                  + "InputParameters.yaml").getAbsolutePath();

          // "com.x.Foo" becomes "<testJavaSrcDir>/com/x/FooIxnevioGeneratedTest.java".
          String testFilePath = new File(testJavaSrcDir,
              sourceClass.replace('.', IxnevioCLIUtil.CHAR_FILE_SEPARATOR) + "IxnevioGeneratedTest.java")
              .getAbsolutePath();

          // A fully qualified name with the suffix, e.g. "com.x.FooIxnevioGeneratedTest", used by
          // the compilation and execution stages.
          String testClassFilePath = sourceClass + "IxnevioGeneratedTest";

          CITaskContext context = new CITaskContext(
              ixnevioCliStatus,
              finalProjectRoot,
              sourceClass,
              modulePath,
              facade,
              yamlFilePath,
              testFilePath,
              testClassFilePath,
              testingFramework,
              testLibraryVersion,
              pathToSaveGitDiff);

          processCIStatus(context);
        });

    log.info("Finishing {} !", ixnevioCliStatus);
  }

  /**
   * Generation and compilation read IXNEVIO_COMPILE_CLASSPATH, execution reads
   * IXNEVIO_EXECUTE_CLASSPATH, comparing the status without regard to case. An unknown status or
   * an unset variable leaves classPaths null, and then no custom loader is installed.
   */
  private static void setUpClassLoaderForProject(String moduleName, String ixnevioCliStatus) {
    String classPaths = null;
    if ("IXNEVIO_TEST_COMPILATION".equalsIgnoreCase(ixnevioCliStatus) ||
        "IXNEVIO_TEST_GENERATION".equalsIgnoreCase(ixnevioCliStatus)) {
      classPaths = System.getenv("IXNEVIO_COMPILE_CLASSPATH");
    } else if ("IXNEVIO_TEST_EXECUTION".equalsIgnoreCase(ixnevioCliStatus)) {
      classPaths = System.getenv("IXNEVIO_EXECUTE_CLASSPATH");
    }

    log.info("classpaths: {}", classPaths);

    if (classPaths != null) {
      CustomClassLoader.setCustomClassLoader(moduleName, classPaths);
    }
  }

  /**
   * The switch compares case-sensitively, so only the exact upper-case status values reach a
   * stage; anything else only logs a warning.
   */
  private static void processCIStatus(CITaskContext context) {
    switch (context.ciStatus()) {
      case "IXNEVIO_TEST_GENERATION":
        log.info("Starting YAML generation...");

        try {
          // The jar location comes from IXNEVIO_JAR_ABS_CLASSPATH when it is set, and otherwise
          // from the code source this class was loaded from.
          String jarAbsClasspath = System.getenv("IXNEVIO_JAR_ABS_CLASSPATH");
          String path = null;
          if (jarAbsClasspath != null) {
            path = jarAbsClasspath;
          } else {
            path = IxnevioTestGeneratorForVsCodeExtension.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI().getPath();
          }

          String absolutePath = new File(path).getPath();

          log.info("absolutePath: {}", absolutePath);

          context.facade().generateYamlForJar(absolutePath, context.finalProjectRoot(),
              context.sourceClass(), context.modulePath());

          log.info("YAML generation completed.");
        } catch (Exception e) {
          log.error("Failed to create yaml due to IO exception: ", e);
          // Leaving the case here skips unit test generation, which takes the YAML at yamlFilePath
          // as its input.
          break;
        }

        log.info("Starting unit test generation...");

        try {
          context.facade().generateUnitTest(context.finalProjectRoot(),
              context.testingFramework(), context.yamlFilePath(), context.testLibraryVersion(), context.testFilePath());

          log.info("Unit test generation completed.");
        } catch (Exception e) {
          log.error("Failed to generate unit tests due to IO exception:", e);
        }
        break;

      case "IXNEVIO_TEST_COMPILATION":
        log.info("Starting unit test compilation...");

        try {
          UnitTestExecutorServiceImpl unitTestExecutorService = new UnitTestExecutorServiceImpl();
          unitTestExecutorService.compileTests(context.testingFramework(),
              context.finalProjectRoot(), context.testFilePath(), context.testClassFilePath());

          log.info("Unit test compilation completed.");
        } catch (Exception e) {
          log.error("An error occurred while compiling tests", e);
        }
        log.info("Unit test compilation completed...");
        break;

      case "IXNEVIO_TEST_EXECUTION":
        log.info("Starting unit test execution...");

        String testResultFile = IxnevioCLIUtil.getTestResultFile(context.finalProjectRoot());
        // Any result file from an earlier run is deleted before the tests start.
        IxnevioCLIUtil.deleteFileIfExists(testResultFile);

        try {
          UnitTestExecutorServiceImpl unitTestExecutorService = new UnitTestExecutorServiceImpl();
          // The loader passed here is the one held by ExecutionContextHolder, not the loader of
          // this class.
          unitTestExecutorService.executeTests(context.testingFramework(),
              context.finalProjectRoot(), context.testFilePath(), context.testClassFilePath(), ExecutionContextHolder.get().getClassLoader().getClassLoader());

          log.info("Unit test execution completed.");
        } catch (Exception e) {
          log.error("An error occurred while executing tests", e);
        }
        log.info("Unit test execution completed...");
        break;

      default:
        log.warn("Please provide a valid option for CI task");
        break;
    }
  }
}
