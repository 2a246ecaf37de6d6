/*
 * Binds JUnit 5's choices together: the JUNIT_5 template, the JUNIT5 library entry and
 * org.junit.jupiter.api.Disabled as the annotation that disables a test.
 */
package ai.ixnevio.test.commons.platform;

import ai.ixnevio.test.commons.constants.TestingLibraryConstants;

public class Junit5UnitTestPlatform implements UnitTestPlatform{

  @Override
  public UnitTestLibraryTemplate template() {
    return UnitTestLibraryTemplate.JUNIT_5;
  }

  @Override
  public TestLibrary library() {
    return TestLibrary.JUNIT5;
  }

  @Override
  public String disabledAnnotation() {
    return TestingLibraryConstants.JUNIT5_DISABLE_ANNOTATION;
  }
}
