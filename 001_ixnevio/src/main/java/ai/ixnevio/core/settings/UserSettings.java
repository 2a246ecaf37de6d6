/*
 * Holds the user's test-generation settings: the test directory, the test, mocking and assertion
 * libraries, the LLM switches, the generated file-name pattern, and a weight choice with its
 * config. The no-argument constructor gives every field a default. The one-string constructor
 * starts from those defaults and replaces only the file-name pattern, marking it overridden.
 * Lombok adds getters for every field, setters for the non-final ones and an all-arguments
 * constructor.
 */
package ai.ixnevio.core.settings;

import ai.ixnevio.test.commons.platform.TestLibrary;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter

public class UserSettings {
    private final String testDirectory;
    private final Boolean testDirectoryOverrideStatus;
    private final TestLibrary unitTestLibrary;
    private final MockingLibrary mockingLibrary;
    private final AssertionLibrary assertionLibrary;
    private final Boolean setAutoComplete;
    private Boolean useLLM;
    private Boolean skipVerifyGetterMethod;

    private Boolean obfuscateLLMCode;

    private String fileNamePattern;

    private Boolean fileNamePatternOverrideStatus;

    private final WeightChoice weightChoice;



    private final WeightConfig weightConfig;


    public UserSettings() {
        testDirectory = "src/test/java/";
        testDirectoryOverrideStatus = false;
        unitTestLibrary = TestLibrary.JUNIT5;
        mockingLibrary = MockingLibrary.MOCKITO;
        assertionLibrary = AssertionLibrary.HAMCREST;
        setAutoComplete = false;
        useLLM = true;
        skipVerifyGetterMethod = false;
        obfuscateLLMCode = false;
        fileNamePattern = "{sourceClassName}IxnevioGeneratedTest.java";
        fileNamePatternOverrideStatus = false;
        weightChoice = WeightChoice.LinesOfCode;
        weightConfig = new LinesOfCodeWeightConfig(20, 50);
    }

    public UserSettings(String name) {
        // Calling this() first assigns every final field. A name without the {sourceClassName}
        // placeholder comes back unchanged from getEndFileNamePattern.
        this();
        this.fileNamePattern = name;
        this.fileNamePatternOverrideStatus = true;
    }

    /**
     * Strips the class-name placeholder. For example, the default pattern gives
     * "IxnevioGeneratedTest.java", the suffix shared by every generated file name.
     */
    public String getEndFileNamePattern() {
        return this.fileNamePattern.replace("{sourceClassName}", "");
    }
}
