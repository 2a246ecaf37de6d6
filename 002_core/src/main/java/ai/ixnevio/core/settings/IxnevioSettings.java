/*
 * Holds the plugin's generation settings: the test location and file name pattern with their
 * override flags, the chosen test, mocking and assertion libraries, flags, and the weight scheme
 * that turns weights into priorities. Every field is fixed at construction except the LLM flag,
 * which has a setter. Neither constructor validates its values.
 */
package ai.ixnevio.core.settings;

import static ai.ixnevio.core.settings.Constants.DEFAULT_TEST_CLASS_NAME;
import static ai.ixnevio.core.settings.Constants.DEFAULT_TEST_DIRECTORY;

public class IxnevioSettings {
    private final String testDirectory;
    private final Boolean testDirectoryOverrideStatus;
    private final TestLibrary unitTestLibrary;
    private final MockingLibrary mockingLibrary;

    private final AssertionLibrary assertionLibrary;
    private final Boolean setAutoComplete;
    /**
     * The only non-final field, so it can be switched after the settings object has been shared.
     */
    private Boolean useLLM;
    private final String fileNamePattern;
    private final Boolean fileNamePatternOverrideStatus;

    private final WeightChoice weightChoice;
    private final WeightConfig weightConfig;

    //Default settings for the plugin
    public IxnevioSettings() {
        // Defaults are JUnit 5, Mockito, Hamcrest, auto-complete off, LLM use on, and both
        // override flags off.
        this.testDirectory = DEFAULT_TEST_DIRECTORY;
        testDirectoryOverrideStatus = false;
        this.unitTestLibrary = TestLibrary.JUNIT5;
        this.mockingLibrary = MockingLibrary.MOCKITO;
        this.assertionLibrary = AssertionLibrary.HAMCREST;
        setAutoComplete = false;
        this.useLLM = true;
        fileNamePattern = DEFAULT_TEST_CLASS_NAME;
        fileNamePatternOverrideStatus = false;
        this.weightChoice = WeightChoice.LinesOfCode;
        // Thresholds 20 and 50 are inclusive upper bounds: a weight of 20 is LOW, 35 is MODERATE
        // and 51 is HIGH.
        weightConfig = new LinesOfCodeWeightConfig(20, 50);
    }

    /**
     * Stores each argument as given with no null checks, so a Boolean field may be null and its
     * getter then returns null.
     */
    public IxnevioSettings(final String testDirectory, final Boolean testDirectoryOverrideStatus,
                           final TestLibrary unitTestLibrary, final MockingLibrary mockingLibrary,
                           final AssertionLibrary assertionLibrary,
                           final Boolean setAutoComplete, final Boolean useLLM, final String fileNamePattern,
                           final Boolean fileNamePatternOverrideStatus, final WeightChoice weightChoice, final WeightConfig weightConfig) {
        this.testDirectory = testDirectory;
        this.testDirectoryOverrideStatus = testDirectoryOverrideStatus;
        this.unitTestLibrary = unitTestLibrary;
        this.mockingLibrary = mockingLibrary;
        this.assertionLibrary = assertionLibrary;
        this.setAutoComplete = setAutoComplete;
        this.useLLM = useLLM;
        this.fileNamePattern = fileNamePattern;
        this.fileNamePatternOverrideStatus = fileNamePatternOverrideStatus;
        this.weightChoice = weightChoice;
        this.weightConfig = weightConfig;
    }

    public String getTestDirectory() {
        return testDirectory;
    }

    public Boolean getTestDirectoryOverrideStatus() {
        return testDirectoryOverrideStatus;
    }

    public TestLibrary getUnitTestLibrary() {
        return unitTestLibrary;
    }

    public MockingLibrary getMockingLibrary() {
        return mockingLibrary;
    }

    public AssertionLibrary getAssertionLibrary() {
        return assertionLibrary;
    }

    public Boolean getSetAutoComplete() {
        return setAutoComplete;
    }
    public Boolean getUseLLM() {
        return useLLM;
    }

    public String getFileNamePattern() {
        return fileNamePattern;
    }

    public Boolean getFileNamePatternOverrideStatus() {
        return fileNamePatternOverrideStatus;
    }

    public WeightChoice getWeightChoice() {
        return weightChoice;
    }

    public WeightConfig getWeightConfig() {
        return weightConfig;
    }

    /**
     * Changes the value in place, so every holder of this object sees the new value.
     */
    public void setUseLLM(Boolean useLLM) {
        this.useLLM = useLLM;
    }
}
