/*
 * Per-project settings: user settings, LLM mode, a reflection flag, the triggering action and mock
 * preferences. Field initializers supply the defaults: a new UserSettings, NONE, true and
 * LAUNCHER_ACTION. Each constructor overrides only some of them. Only llmType and useReflection
 * have setters; mockPreferences is final.
 */
package ai.ixnevio.core.settings;

import lombok.Getter;
import lombok.Setter;

public class ProjectConfiguration {

    @Getter
    private UserSettings userSettings = new UserSettings();

    @Getter
    @Setter
    private LLMType llmType = LLMType.NONE;

    @Getter
    @Setter
    private Boolean useReflection = true;

    @Getter
    private TestGenerationAction action = TestGenerationAction.LAUNCHER_ACTION;

    @Getter
    private final MockPreferences mockPreferences;


    public ProjectConfiguration(UserSettings userSettings, LLMType llmType,
                                TestGenerationAction action, MockPreferences mockPreferences) {
        // Stores every argument as given, including nulls, replacing the field defaults.
        this.userSettings = userSettings;
        this.llmType = llmType;
        this.action = action;
        this.mockPreferences = mockPreferences;
    }

    /**
     * userSettings and action keep their field defaults, and a null mockPreferences is replaced
     * with an empty one.
     */
    public ProjectConfiguration(LLMType llmType, MockPreferences mockPreferences) {
        this.llmType = llmType;
        this.mockPreferences = mockPreferences != null ? mockPreferences : new MockPreferences();
    }

    public ProjectConfiguration(UserSettings userSettings) {
        this.userSettings = userSettings;
        this.mockPreferences = new MockPreferences();
    }

    public ProjectConfiguration() {
        this.userSettings = new UserSettings();
        this.mockPreferences = new MockPreferences();
    }
}
