/*
 * Lazily loads the value-solver URL once per JVM. It reads environmentType from
 * core-config.properties on the classpath, then reads LLM_SOLVE_URL from
 * core-urls/<environmentType>/config.properties.
 */
package ai.ixnevio.core.llm.prompt;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LLMProperties {

    private static final Logger log = LoggerFactory.getLogger(LLMProperties.class);

    private final String valueSolverUrl;

    private static volatile LLMProperties properties;

    private LLMProperties() {
        String environmentTypeConfigFilePath = "/core-config.properties";
        Properties coreConfigProperties = new Properties();
        // Kept only if loading core-config.properties throws an IOException; a loaded file without
        // the key gives null.
        String environmentType = "local";

        try (InputStream input = LLMProperties.class.getResourceAsStream(environmentTypeConfigFilePath)) {
            coreConfigProperties.load(input);
            environmentType = coreConfigProperties.getProperty("environmentType");

        } catch (IOException ex) {
            log.error("An error occurred while loading core-config.properties", ex);
        }
        log.info("environmentType: " + environmentType);

        Properties props = new Properties();
        String configFilePath = "/core-urls/" + environmentType + "/config.properties";
        try (InputStream input = LLMProperties.class.getResourceAsStream(configFilePath)) {
            props.load(input);
        } catch (IOException ex) {
            log.error("An error occurred while loading config.properties", ex);
        }

        // Null when the key is absent or the file failed to load.
        this.valueSolverUrl = props.getProperty("LLM_SOLVE_URL");
    }

    /**
     * Double-checked locking: the volatile field makes the fully built instance visible to other
     * threads, and the second null check inside the lock stops concurrent first calls from
     * building two instances.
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

    public String getValueSolverUrl() {
        return valueSolverUrl;
    }
}
