/*
 * Reads LLM-related flags from the project configuration and renames keys of an LLM response map
 * through a name mapping.
 */
package ai.ixnevio.core.llm.util;

import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.settings.ProjectConfiguration;
import ai.ixnevio.core.settings.ProjectConfigurationProvider;
import ai.ixnevio.core.settings.UserSettings;

import java.util.HashMap;
import java.util.Map;

import lombok.experimental.UtilityClass;

@UtilityClass
public class LLMUtil {

    /**
     * Uses the project id of the current execution context, so a context must be present.
     */
    public static boolean getObfuscationOption() {
        ProjectConfiguration projectConfiguration = ProjectConfigurationProvider.getInstance().get(ExecutionContextHolder.get().getProjectId());
        UserSettings userSettings = projectConfiguration.getUserSettings();
        return userSettings.getObfuscateLLMCode();
    }

    /**
     * For each mapping entry, copies the response value stored under the entry's value to the
     * entry's key. Unmapped response keys and absent values are dropped; e.g. mapping {amount=v1}
     * and response {v1=5, v9=7} give {amount=5}.
     */
    public static Map<String, Object> deObfuscateLLMResponse(Map<String, Object> obfuscatedFilledInputArgsLLMResponseMap, Map<String, String> obfuscationMap) {
        Map<String, Object> deObfuscatedFilledInputArgsLLMResponseMap = new HashMap<>();
        for (Map.Entry<String, String> e : obfuscationMap.entrySet()) {
            if (obfuscatedFilledInputArgsLLMResponseMap.containsKey(e.getValue())) {
                deObfuscatedFilledInputArgsLLMResponseMap.put(e.getKey(), obfuscatedFilledInputArgsLLMResponseMap.get(e.getValue()));
            }
        }
        return deObfuscatedFilledInputArgsLLMResponseMap;
    }

    /**
     * Returns true only when the configured LLM type is enabled and the useLLM setting is on.
     */
    public static boolean canSendCodeToBackend(String projectId) {
        ProjectConfiguration projectConfiguration = ProjectConfigurationProvider.getInstance().get(projectId);
        return projectConfiguration.getLlmType().isEnabled() && projectConfiguration.getUserSettings().getUseLLM();
    }
}
