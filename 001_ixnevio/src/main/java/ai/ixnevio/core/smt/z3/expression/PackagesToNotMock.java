/*
 * Decides by prefix matching on a fully qualified class name whether that class is excluded from
 * mocking or explicitly marked for it. A built-in list of library prefixes is combined with
 * per-project MockPreferences. Those preferences are looked up again on every call through the
 * project id held in the current execution context. Names starting with java. or javax. are always
 * excluded by isClassTypeToNotMock. For other names, packages configured to be mocked override
 * both the built-in and the configured exclusions.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.settings.MockPreferences;
import ai.ixnevio.core.settings.ProjectConfigurationProvider;

import java.util.ArrayList;
import java.util.List;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

@UtilityClass
public final class PackagesToNotMock {

  public static final String JAVA_PACKAGE = "java.";
  public static final String JAVAX_PACKAGE = "javax.";
  private static final String SLF4J_LOGGER_PACKAGE = "org.slf4j.";
  private static final String APACHE_LOGGER_PACKAGE = "org.apache.log4j.";
  private static final String APACHE_LOGGER_PACKAGE_2 = "org.apache.logging.log4j.";
  private static final String GOOGLE_COMMON_PACKAGE = "com.google.common.";
  private static final String APACHE_COMMONS_PACKAGE = "org.apache.commons.";
  private static final String GOOGLE_GSON_PACKAGE = "com.google.gson.";
  private static final String JACKSON_DATABIND_PACKAGE = "com.fasterxml.jackson.databind.";
  private static final String JODA_TIME_PACKAGE = "org.joda.time.";
  private static final String NET_JODAH_FAILSAFE_PACKAGE = "net.jodah.failsafe.";
  private static final String GOOGLE_LIBPHONENUMBER_PACKAGE = "com.google.i18n.phonenumbers.";
  private static final String JSON_LOGIC_JAVA_PACKAGE = "io.github.jamsesso.jsonlogic.";

  private static final String REFLECTIONS_PACKAGE = "org.reflections.";
  private static final String SPRINGFRAMEWORK_HTTP_STATUS_CODE_CLASS = "org.springframework.http.HttpStatusCode";
  /**
   * Most entries end with a dot, so "org.slf4j." matches that package but not a look-alike such as
   * "org.slf4jx". The final entry is a class name with no dot, so it also matches any name that
   * merely begins with it.
   */
  private static final List<String> defaultListPackagesToNotMock =
      List.of(
          SLF4J_LOGGER_PACKAGE,
          APACHE_LOGGER_PACKAGE,
          APACHE_LOGGER_PACKAGE_2,
          GOOGLE_COMMON_PACKAGE,
          APACHE_COMMONS_PACKAGE,
          GOOGLE_GSON_PACKAGE,
          JACKSON_DATABIND_PACKAGE,
          JODA_TIME_PACKAGE,
          NET_JODAH_FAILSAFE_PACKAGE,
          GOOGLE_LIBPHONENUMBER_PACKAGE,
          JSON_LOGIC_JAVA_PACKAGE,
          REFLECTIONS_PACKAGE,
          SPRINGFRAMEWORK_HTTP_STATUS_CODE_CLASS
      );

  public static boolean isClassTypeToNotMock(String className) {
    if (StringUtils.isBlank(className)) {
      return false;
    }

    // java. and javax. are checked before any preferences, so configuring such a package to be
    // mocked cannot override this method.
    return className.startsWith(JAVA_PACKAGE)
        || className.startsWith(JAVAX_PACKAGE)
        ||
        isPackageToNotMock(className);
  }

  private static boolean isPackageToNotMock(String className) {
    if (StringUtils.isBlank(className)) {
      return false;
    }

    // The default list comes from List.of and cannot be changed, so it is copied into an ArrayList
    // before the configured exclusions are appended.
    var allPackagesToNotMock =
        new ArrayList<String>(defaultListPackagesToNotMock);

    var mockPreferences = getMockPreferences();

    allPackagesToNotMock.addAll(mockPreferences.getPackagesToNotMock());

    // packages explicitly configured to be mocked take precedence
    boolean packageToMock =
        mockPreferences.getPackagesToMock().stream().anyMatch(className::startsWith);

    if (!packageToMock) {
      return allPackagesToNotMock.stream()
          .anyMatch(
              s -> {
                // Blank entries are skipped because an empty prefix would match every class name
                // and exclude everything.
                if (StringUtils.isBlank(s)) {
                  return false;
                }
                return className.startsWith(s);
              });
    }

    return false;
  }

  public static boolean isPackageToMock(String className) {
    if (StringUtils.isBlank(className)) {
      return false;
    }

    var mockPreferences = getMockPreferences();

    // Configured entries under java. or javax. are ignored, so listing "java.util." never makes a
    // JDK class count as one to mock.
    return mockPreferences.getPackagesToMock().stream()
        .filter(mockPkg -> !mockPkg.startsWith(JAVA_PACKAGE) && !mockPkg.startsWith(JAVAX_PACKAGE))
        .anyMatch(className::startsWith);
  }

  /**
   * Nothing is cached: each call reads the configuration for whatever project id the execution
   * context holds at that moment.
   */
  private static MockPreferences getMockPreferences() {
    var projectConfigurationProvider = ProjectConfigurationProvider.getInstance();
    var projectId = ExecutionContextHolder.get().getProjectId();
    var projectConfiguration = projectConfigurationProvider.get(projectId);
    return projectConfiguration.getMockPreferences();
  }
}
