/*
 * Shared string constants: default test paths and class names, method names matched during
 * analysis, and the note shown in the mock preferences JSON.
 */
package ai.ixnevio.core.settings;

import lombok.experimental.UtilityClass;

@UtilityClass
public class Constants {

    public final String DEFAULT_TEST_DIRECTORY = "src/test/java/";
    public final String SOURCE_CLASS_NAME_FIELD = "{sourceClassName}";
    /**
     * If the placeholder is replaced with Foo, the name becomes FooIxnevioGeneratedTest.java.
     */
    public final String DEFAULT_TEST_CLASS_NAME = SOURCE_CLASS_NAME_FIELD + "IxnevioGeneratedTest.java";

    /**
     * These values match method names on java.io.InputStream (read, readAllBytes, readNBytes) and
     * java.util.Optional (get through orElseGet).
     */
    public static final String READ = "read";
    public static final String READ_ALL_BYTES = "readAllBytes";
    public static final String READ_N_BYTES = "readNBytes";
    public static final String GET = "get";
    public static final String IS_EMPTY = "isEmpty";
    public static final String IS_PRESENT = "isPresent";
    public static final String IF_PRESENT = "ifPresent";
    public static final String FILTER = "filter";
    public static final String MAP = "map";
    public static final String FLAT_MAP = "flatMap";
    public static final String OR_ELSE_THROW = "orElseThrow";
    public static final String OR_ELSE = "orElse";
    public static final String OR_ELSE_GET = "orElseGet";

    /**
     * MockPreferencesConfig's no-argument constructor stores this text as its note.
     */
    public static final String MOCK_PREFERENCES_NOTE ="Please restart the plugin after making changes to the lists below."
            + " If you want to mock files of any package, please add the package to packagesToMock list ex org.apache.commons."
            + " If you don't want to mock files of any package, please add the package to packagesToNotMock list ex com.google.gson"
            + " Please make sure the json is a valid json, or it will revert to default list of packages.";
}
