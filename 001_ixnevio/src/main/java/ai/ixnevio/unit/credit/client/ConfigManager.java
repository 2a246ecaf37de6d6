package ai.ixnevio.unit.credit.client;

import ai.ixnevio.unit.credit.exception.ConfigurationLoadException;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and manages application configuration based on the current environment.
 * The environment is determined by the 'app.env' system property (default: 'dev').
 * The configuration file is loaded from urls/{env}/config.properties.
 */
public final class ConfigManager {

    private static final Logger log = LoggerFactory.getLogger(ConfigManager.class);

    private static final PropertiesConfiguration config;

    static {
        // Without the app.env property this reads urls/dev/config.properties; with -Dapp.env=prod
        // it reads urls/prod/config.properties.
        final String env = System.getProperty("app.env", "dev");
        final String configPath = String.format("urls/%s/config.properties", env);
        try {
            Configurations configs = new Configurations();
            config = configs.properties(configPath);
        } catch (ConfigurationException e) {
            log.error("Failed to load " + configPath, e);
            // Thrown from a static initializer, this reaches the first caller as
            // ExceptionInInitializerError, and later uses of the class fail with
            // NoClassDefFoundError.
            throw new ConfigurationLoadException("Failed to load " + configPath, e);
        }
    }

    /**
     * Retrieves the value associated with the given key.
     *
     * @param key the configuration key
     * @return the value, or {@code null} if key not found
     */
    public static String getProperty(String key) {
        return config.getString(key);
    }

    private ConfigManager() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
