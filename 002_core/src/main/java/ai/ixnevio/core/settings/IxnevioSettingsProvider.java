/*
 * Process-wide singleton that holds the current settings, two call-mode flags and the mock
 * preferences. It starts with default settings and both flags false, and callers replace values
 * through setters.
 */
package ai.ixnevio.core.settings;

public class IxnevioSettingsProvider {
    private static IxnevioSettingsProvider instance = null;
    private static final Object mutex = new Object();

    private IxnevioSettings settings;
    private Boolean isPluginCall;
    private Boolean isBatchGenerationCall;
    private MockPreferences mockPreferences;

    private IxnevioSettingsProvider() {
        //load default settings
        settings = new IxnevioSettings();
        isPluginCall = false;
        isBatchGenerationCall = false;
    }

    public static IxnevioSettingsProvider getInstance() {
        // Every call takes the lock, so the instance is created once even if several threads make
        // the first call at the same time.
        synchronized(mutex) {
            if (instance == null) {
                instance = new IxnevioSettingsProvider();
            }
        }
        return instance;
    }

    public MockPreferences getMockPreferences() {
        // Until preferences are set, each call returns a new empty object, so changes made to it
        // are not kept.
        return mockPreferences != null ? mockPreferences : new MockPreferences();
    }

    public IxnevioSettings getSettings() {
        return settings;
    }
    /**
     * Replaces the whole settings object; code holding the previous object keeps its old values.
     */
    public void setSettings(final IxnevioSettings settings) {
        this.settings = settings;
    }
    public Boolean getIsPluginCall() {
        return isPluginCall;
    }
    public void setIsPluginCall(final Boolean isPluginCall) {
        this.isPluginCall = isPluginCall;
    }

    public Boolean getIsBatchGenerationCall() {
        return isBatchGenerationCall;
    }

    public void setIsBatchGenerationCall(Boolean isBatchGenerationCall) {
        this.isBatchGenerationCall = isBatchGenerationCall;
    }

    public void setMockPreferences(MockPreferences mockPreferences) {
        this.mockPreferences = mockPreferences;
    }
}
