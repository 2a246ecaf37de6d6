/*
 * Binds TestNG's choices together: the TEST_NG template, the TESTNG library entry and the TestNG
 * Ignore annotation that disables a test.
 */
package ai.ixnevio.test.commons.platform;

import ai.ixnevio.test.commons.constants.TestingLibraryConstants;

public class TestNgUnitTestPlatform implements UnitTestPlatform{

  @Override
  public UnitTestLibraryTemplate template() {
    return UnitTestLibraryTemplate.TEST_NG;
  }

  @Override
  public TestLibrary library() {
    return TestLibrary.TESTNG;
  }

  @Override
  public String disabledAnnotation() {
    return TestingLibraryConstants.TESTNG_DISABLE_ANNOTATION;
  }
}
