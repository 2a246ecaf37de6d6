/*
 * Immutable bundle of inputs for one test generation run, handed by TestCodeGenerator to
 * TestCreationEngine. Two constructors exist: one that takes the package name explicitly, and one
 * that derives it from the target class of the input parameters.
 */
package ai.ixnevio.core.facade;

import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.settings.TestLibraryVersion;
import ai.ixnevio.test.commons.platform.UnitTestLibraryTemplate;

import java.io.File;

import lombok.Getter;

@Getter
public class GeneratorParameters {

  private final String testClassName;
  private final String testPackageName;
  private final TestInputParameters parameters;
  private final UnitTestLibraryTemplate templateName;
  private final TestLibraryVersion testLibraryVersion;
  private final File oldTestFile;
  private final TestInputParameters savedTestInputParams;
  private final Integer javaVersion;
  private final boolean reconcile;

  public GeneratorParameters(String testClassName, TestInputParameters parameters, UnitTestLibraryTemplate template, TestLibraryVersion testLibraryVersion, String testPackageName, File oldTestFile, TestInputParameters savedTestInputParams, Integer javaVersion, boolean reconcile) {
    this.testClassName = testClassName;
    this.parameters = parameters;
    this.templateName = template;
    this.testLibraryVersion = testLibraryVersion;
    this.testPackageName = testPackageName;
    this.oldTestFile = oldTestFile;
    this.savedTestInputParams = savedTestInputParams;
    this.javaVersion = javaVersion;
    this.reconcile = reconcile;
  }

  /**
   * The package name comes from parameters.getTargetClass().getPackageName(), so parameters and
   * its target class must not be null here. Use the other constructor when the test package
   * differs from the source class's package.
   */
  public GeneratorParameters(String testClassName, TestInputParameters parameters, UnitTestLibraryTemplate template, TestLibraryVersion testLibraryVersion, File oldTestFile, TestInputParameters savedTestInputParams, Integer javaVersion, boolean reconcile) {
    this(testClassName, parameters, template, testLibraryVersion, parameters.getTargetClass().getPackageName(), oldTestFile, savedTestInputParams, javaVersion, reconcile);
  }
}
