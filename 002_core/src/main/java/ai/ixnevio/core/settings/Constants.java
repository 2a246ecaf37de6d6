/*
 * Holds shared string constants: the default test directory and file name pattern, literal method
 * names, and the default note text for mock preference files.
 */
package ai.ixnevio.core.settings;

/**
 * Utility class that holds constants used in the plugin
 *
 */
public final class Constants {
    /**
     * Throwing here also blocks instantiation through reflection, not only through ordinary code.
     */
    private Constants() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static final String DEFAULT_TEST_DIRECTORY = "src/test/java/";
    /**
     * A literal token inside file name patterns; the default below expands to
     * "{sourceClassName}IxnevioGeneratedTest.java".
     */
    public static final String SOURCE_CLASS_NAME_FIELD = "{sourceClassName}";
    public static final String DEFAULT_TEST_CLASS_NAME = SOURCE_CLASS_NAME_FIELD + "IxnevioGeneratedTest.java";

    /**
     * Literal method names: the first three match InputStream reading methods and the rest match
     * Optional accessors.
     */
    public static final String READ = "read";
    public static final String READ_ALL_BYTES = "readAllBytes";
    public static final String READ_N_BYTES = "readNBytes";
    public static final String GET = "get";
    public static final String IS_EMPTY = "isEmpty";
    public static final String IS_PRESENT = "isPresent";
    public static final String IF_PRESENT = "ifPresent";
    public static final String OR_ELSE_THROW = "orElseThrow";
    public static final String OR_ELSE = "orElse";
    public static final String OR_ELSE_GET = "orElseGet";

    /**
     * Used as the default note of a new MockPreferencesConfig; the key names it mentions are the
     * alternate keys that class also accepts when reading JSON.
     */
    public static final String MOCK_PREFERENCES_NOTE = "Please restart the plugin after making changes to the lists below. " +
            "If you want to mock files of any package, please add the package to packagesToMock list ex org.apache.commons. " +
            "If you don't want to mock files of any package, please add the package to packagesToNotMock list ex com.google.gson " +
            "Please make sure the json is a valid json, or it will revert to default list of packages.";
}
