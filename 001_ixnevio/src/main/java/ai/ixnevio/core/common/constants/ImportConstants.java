package ai.ixnevio.core.common.constants;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ImportConstants {

  /**
   * Represents the static imports for Hamcrest's Matchers, core, and MatcherAssert.
   */
  public static final List<String> HAMCREST_STATIC_IMPORTS = List.of("org.hamcrest.Matchers",
      "org.hamcrest.core.IsInstanceOf", "org.hamcrest.MatcherAssert");

  /**
   * Represents the static imports for Mockito's Mockito and ArgumentMatchers.
   */
  public static final List<String> MOCKITO_STATIC_IMPORTS = List.of("org.mockito.Mockito",
      "org.mockito.ArgumentMatchers");

  /**
   * Represents the imports for Mockito classes.
   */
  public static final List<String> MOCKITO_IMPORTS = List.of("org.mockito.InjectMocks",
      "org.mockito.stubbing.Answer", "org.mockito.MockedStatic", "org.mockito.MockitoAnnotations",
      "org.mockito.Mock");

  /**
   * Represents the static imports for JUnit 5 Assertions.
   */
  public static final List<String> JUNIT5_STATIC_IMPORTS = List.of("org.junit.jupiter.api.Assertions");

  /**
   * Represents the imports for JUnit 5 classes.
   */
  public static final List<String> JUNIT5_IMPORTS = List.of("org.junit.jupiter.api.Test",
      "org.junit.jupiter.api.DisplayName", "org.junit.jupiter.api.AfterEach", "org.junit.jupiter.api.BeforeEach",
      "org.junit.jupiter.api.Disabled", "org.junit.jupiter.api.Timeout");

  /**
   * Represents the imports for JUnit 4 classes.
   */
  public static final List<String> JUNIT4_IMPORTS = List.of("org.junit.After", "org.junit.Before", "org.junit.Rule",
      "org.junit.Test", "org.junit.Ignore", "org.junit.rules.ExpectedException", "org.junit.runner.RunWith");

  /**
   * Represents the static imports for JUnit 4 Assertions.
   */
  public static final List<String> JUNIT4_STATIC_IMPORTS = List.of("org.junit.Assert");

  /**
   * Represents some common java imports.
   */
  public static final List<String> JAVA_IMPORTS = List.of("java.util", "java.util.stream",
      "java.io", "java.net", "java.beans", "javax.net", "javax.annotation");

}
