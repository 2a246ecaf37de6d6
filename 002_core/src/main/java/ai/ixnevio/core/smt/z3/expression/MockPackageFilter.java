/*
 * Decides whether a package name falls under a prefix that should not be mocked. A fixed set of
 * library prefixes is combined with the prefixes configured as not to mock, and entries configured
 * as to mock are then removed. The target matches any remaining prefix by a dotted starts-with
 * test. Mock preferences are read again on each call, so changes to the settings apply to the next
 * check.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.settings.MockPreferences;
import ai.ixnevio.core.settings.IxnevioSettingsProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Determines whether a runtime dependency should be treated as unmockable.
 */
public final class MockPackageFilter {

  private static final String SLF4J_PREFIX          = "org.slf4j.";
  private static final String LOG4J_PREFIX          = "org.apache.log4j.";
  private static final String LOG4J2_PREFIX         = "org.apache.logging.log4j.";
  private static final String GUAVA_PREFIX          = "com.google.common.";
  private static final String COMMONS_PREFIX        = "org.apache.commons.";
  private static final String GSON_PREFIX           = "com.google.gson.";
  private static final String JACKSON_DATABIND_PREFIX = "com.fasterxml.jackson.databind.";
  private static final String JODA_TIME_PREFIX      = "org.joda.time.";
  private static final String FAILSAFE_PREFIX       = "net.jodah.failsafe.";
  private static final String PHONENUMBERS_PREFIX   = "com.google.i18n.phonenumbers.";
  private static final String JSONLOGIC_PREFIX      = "io.github.jamsesso.jsonlogic.";
  private static final String REFLECTIONS_PREFIX    = "org.reflections.";

  /**
   * Every default entry ends with a dot, so it passes through the normalization below unchanged.
   */
  private static final List<String> DEFAULT_PACKAGES_NOT_TO_MOCK = List.of(
      SLF4J_PREFIX,
      LOG4J_PREFIX,
      LOG4J2_PREFIX,
      GUAVA_PREFIX,
      COMMONS_PREFIX,
      GSON_PREFIX,
      JACKSON_DATABIND_PREFIX,
      JODA_TIME_PREFIX,
      FAILSAFE_PREFIX,
      PHONENUMBERS_PREFIX,
      JSONLOGIC_PREFIX,
      REFLECTIONS_PREFIX
  );

  public static boolean isUnmockablePackage(String targetPackage) {
    if (StringUtils.isBlank(targetPackage)) {
      // A null or blank target never counts as unmockable.
      return false;
    }

    List<String> packagesToNotMock = new ArrayList<>(DEFAULT_PACKAGES_NOT_TO_MOCK);
    MockPreferences preferences = IxnevioSettingsProvider.getInstance().getMockPreferences();
    packagesToNotMock.addAll(preferences.getPackagesToNotMock());
    // removeAll compares whole strings, so configuring "org.slf4j" to mock leaves the default
    // "org.slf4j." in place.
    packagesToNotMock.removeAll(preferences.getPackagesToMock());

    return packagesToNotMock.stream().anyMatch(prefix -> {
      if (StringUtils.isBlank(prefix)) {
        return false;
      }
      // Adding the dot stops a prefix from matching a longer package name. For example, "com.acme"
      // becomes "com.acme.", which matches "com.acme.util" but not "com.acmetools" or "com.acme"
      // itself.
      String normalizedPrefix = prefix.endsWith(".") ? prefix : prefix + ".";
      return targetPackage.startsWith(normalizedPrefix);
    });
  }

  private MockPackageFilter() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
