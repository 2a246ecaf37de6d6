/*
 * Loads the LLM endpoint URLs once per process. It reads environmentType from
 * core-config.properties, then the matching core-urls/<environment>/config.properties, and exposes
 * the value-solver URL, the allowed-calls URL and an optional URL per LLMInstanceType. A missing
 * or unreadable environment file is logged and leaves every URL null.
 */
package ai.ixnevio.core.llm.prompt;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LLMProperties {

    /**
     * Marked volatile so that getInstance's unlocked first check never sees a partly built
     * instance.
     */
    private static volatile LLMProperties properties;
    @Getter
    private final String valueSolverUrl;
    @Getter
    private final String allowedUrl;
    /**
     * Model endpoints that OkHttpClient calls directly (plug-in path), one per instance type,
     * read from the keys LLM_{instance type}_URL.
     */
    private final Map<LLMInstanceType, String> modelUrls = new EnumMap<>(LLMInstanceType.class);

    private LLMProperties() {
        Properties coreProperties = new Properties();
        // The "local" default applies if loading throws IOException or the file lacks the key.
        String environmentType = "local";

        try (InputStream input = LLMProperties.class.getResourceAsStream(
                "/core-config.properties")) {
            coreProperties.load(input);
            environmentType = coreProperties.getProperty("environmentType", environmentType);
        } catch (IOException ex) {
            log.error("An error occurred while loading core-config.properties", ex);
        }
        log.info("environmentType: " + environmentType);

        Properties configProperties = new Properties();

        try (InputStream input = LLMProperties.class.getResourceAsStream(
                "/core-urls/" + environmentType + "/config.properties")) {
            // getResourceAsStream returns null for an absent resource; turning that into
            // IOException sends it to the catch below and leaves configProperties empty.
            if (input == null) {
                throw new IOException("config.properties not found for environment " + environmentType);
            }
            configProperties.load(input);
        } catch (IOException e) {
            log.error("An error occurred while loading config.properties", e);
        }

        valueSolverUrl = configProperties.getProperty("LLM_SOLVE_URL");
        allowedUrl = configProperties.getProperty("LLM_ALLOWED_URL");
        // Looks up one key per constant, e.g. OPENAPI_AZURE reads LLM_OPENAPI_AZURE_URL; absent
        // keys are skipped, so getModelUrl returns null for them.
        for (LLMInstanceType llmInstanceType : LLMInstanceType.values()) {
            String modelUrl = configProperties.getProperty("LLM_" + llmInstanceType.name() + "_URL");
            if (modelUrl != null) {
                modelUrls.put(llmInstanceType, modelUrl);
            }
        }
    }

    /**
     * Null when no URL is set for this instance type.
     */
    public String getModelUrl(LLMInstanceType llmInstanceType) {
        return modelUrls.get(llmInstanceType);
    }

    /**
     * Uses double-checked locking: the lock is taken only while the instance is still null, and
     * the second check stops two threads from each constructing one.
     */
    public static LLMProperties getInstance() {
        if (properties == null) {
            synchronized (LLMProperties.class) {
                if (properties == null) {
                    properties = new LLMProperties();
                }
            }
        }
        return properties;
    }
}
