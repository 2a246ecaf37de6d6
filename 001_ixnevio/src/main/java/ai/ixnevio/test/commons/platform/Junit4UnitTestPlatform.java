/*
 * Binds JUnit 4's choices together: the JUNIT_4 template, the JUNIT4 library entry and
 * org.junit.Ignore as the annotation that disables a test.
 */
package ai.ixnevio.test.commons.platform;

import ai.ixnevio.test.commons.constants.TestingLibraryConstants;

public class Junit4UnitTestPlatform implements UnitTestPlatform{

  @Override
  public UnitTestLibraryTemplate template() {
    return UnitTestLibraryTemplate.JUNIT_4;
  }

  @Override
  public TestLibrary library() {
    return TestLibrary.JUNIT4;
  }

  @Override
  public String disabledAnnotation() {
    return TestingLibraryConstants.JUNIT4_DISABLE_ANNOTATION;
  }
}
