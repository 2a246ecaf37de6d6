package ai.ixnevio.core.settings;

import java.util.Arrays;

/**
 * Enum representing various testing libraries used for assertions.
 *
 * This enum provides a list of supported assertion libraries, each associated
 * with a specific marker class. The marker class is typically used for detecting
 * the presence of the library in the project's classpath.
 *
 */
public enum AssertionLibrary {
    /**
     * The display name is what getByLibrary matches, so renaming it changes which input strings
     * resolve to this constant.
     */
    HAMCREST("Hamcrest", "org.hamcrest.Matchers");

    /**
     * The name of the assertion library.
     */
    public final String library;

    /**
     * The marker class associated with the assertion library.
     * It is used for detecting the presence of the library in the project.
     */
    public final String markerClass;


    /**
     * Retrieves the {@link AssertionLibrary} associated with the given library name,
     * if it exists.
     *
     * @param libraryName the name of the assertion library to look for.
     * @return the corresponding {@link AssertionLibrary} or {@code null}
     * if no matching library is found.
     */
    public static AssertionLibrary getByLibrary(String libraryName) {
        // Matching is exact and case-sensitive on the display name, e.g. "Hamcrest", not the
        // constant name HAMCREST. Null or unknown names give null rather than an exception.
        return Arrays.stream(AssertionLibrary.values())
                .filter(library -> library.library.equals(libraryName))
                .findFirst()
                .orElse(null);
    }

    /**
     * Constructs an {@code AssertionLibrary} enum constant.
     *
     * @param library the name of the assertion library.
     * @param markerClass the fully qualified name of the marker class
     *                    used for detection.
     */
    AssertionLibrary(String library, String markerClass) {
        this.library = library;
        this.markerClass = markerClass;
    }

    /**
     * Returns the name of the assertion library.
     *
     * @return the library name.
     */
    public String getLibrary() {
        return library;
    }

    /**
     * Returns the marker class associated with this assertion library.
     *
     * @return the marker class name.
     */
    public String getMarkerClass() {
        return markerClass;
    }
}
