/*
 * JUnit Platform components, each with a display name and a fully qualified marker class.
 * @FieldDefaults makes the fields public and final, so they can be read directly or through the
 * getters.
 */
package ai.ixnevio.core.settings;

import ai.ixnevio.test.commons.platform.Library;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Getter
@FieldDefaults(level = AccessLevel.PUBLIC, makeFinal = true)
@AllArgsConstructor
public enum TestExecutionEngineLibrary implements Library {
    JUNIT_PLATFORM_LAUNCHER("JUnit Platform Launcher", "org.junit.platform.launcher.Launcher"),
    JUNIT_JUPITER("JUnit Jupiter", "org.junit.jupiter.engine.JupiterTestEngine"),
    JUNIT_VINTAGE("JUnit Vintage", "org.junit.vintage.engine.VintageTestEngine");

    String library;
    String marker;
}
