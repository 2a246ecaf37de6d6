package ai.ixnevio.core.settings;

import java.util.Arrays;

/**
 * Enum representing the supported mocking libraries used in unit testing.
 * Each enum value specifies the library name and the corresponding marker class used to detect its presence.
 * <p>
 * The marker class is typically a class from the library that is unique to it and helps identify
 * whether the library is present in the project classpath.
 *
 */
public enum MockingLibrary {
    MOCKITO("Mockito", "org.mockito.Mockito"),
    /**
     * Display names must stay distinct, since getByLibrary returns the first match.
     */
    MOCKITO_INLINE("Mockito Inline", "org.mockito.plugins.MockMaker");

    public final String library;
    public final String markerClass;

    /**
     * Returns the mocking library enum based on the provided library name.
     *
     * @param libraryName the name of the mocking library
     * @return the corresponding MockingLibrary enum, or null if no match is found
     */
    public static MockingLibrary getByLibrary(String libraryName) {
        // Exact, case-sensitive match on the display name, e.g. "Mockito Inline", not
        // "MOCKITO_INLINE". Returns null when nothing matches.
        return Arrays.stream(MockingLibrary.values())
                .filter(library -> library.library.equals(libraryName))
                .findFirst()
                .orElse(null);
    }

    MockingLibrary(String library, String markerClass) {
        this.library = library;
        this.markerClass = markerClass;
    }

    public String getLibrary() {
        return library;
    }

    public String getMarkerClass() {
        return markerClass;
    }
}
