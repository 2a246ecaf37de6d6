package ai.ixnevio.core.settings;

import java.util.Arrays;

/**
 * Enum representing different versions of the JUnit testing library.
 *
 * This enum contains two supported versions of JUnit, each associated
 * with a library name and a corresponding marker class. The marker class is used
 * to detect the presence of the corresponding JUnit version in the project.
 *
 */
public enum TestLibrary {
    /**
     * Marker classes differ per version: the Jupiter Test annotation for JUnit 5, org.junit.Test
     * for JUnit 4.
     */
    JUNIT5("JUnit 5", "org.junit.jupiter.api.Test"),
    JUNIT4("JUnit 4", "org.junit.Test");

    /**
     * The public fields and the getters expose the same values.
     */
    public final String library;
    public final String markerClass;

    /**
     * Retrieves the {@link TestLibrary} enum associated with the given library name, if it exists.
     *
     * @param libraryName the name of the testing library to search for.
     * @return the corresponding {@link TestLibrary} constant, or {@code null} if not found.
     */
    public static TestLibrary getByLibrary(String libraryName) {
        // Exact, case-sensitive match on the display name, e.g. "JUnit 5", not "JUNIT5". Returns
        // null for null or unknown names.
        return Arrays.stream(TestLibrary.values())
                .filter(library -> library.library.equals(libraryName))
                .findFirst()
                .orElse(null);
    }

    /**
     * Constructs a {@code TestLibrary} enum constant with the specified library name and marker class.
     *
     * @param library      the name of the JUnit library (e.g., "JUnit 5", "JUnit 4").
     * @param markerClass  the fully qualified name of the marker class used to identify the library.
     */
    TestLibrary(String library, String markerClass) {
        this.library = library;
        this.markerClass = markerClass;
    }

    /**
     * Gets the name of the testing library.
     *
     * @return the library name.
     */
    public String getLibrary() {
        return library;
    }

    /**
     * Gets the marker class associated with this testing library.
     *
     * This class is used to detect the presence of the library in the project.
     *
     * @return the marker class name.
     */
    public String getMarkerClass() {
        return markerClass;
    }
}
