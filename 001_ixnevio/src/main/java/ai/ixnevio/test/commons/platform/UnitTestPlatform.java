/*
 * Groups one framework's template, library entry and disable annotation.
 */
package ai.ixnevio.test.commons.platform;

public interface UnitTestPlatform {

  UnitTestLibraryTemplate template();

  TestLibrary library();

  String disabledAnnotation();
}
