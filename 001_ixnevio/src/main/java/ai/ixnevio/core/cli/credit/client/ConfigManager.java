/*
 * Loads one environment-specific properties file during class initialisation and exposes static
 * string lookups from it.
 */
package ai.ixnevio.core.cli.credit.client;

import ai.ixnevio.core.cli.credit.exception.ConfigurationLoadException;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;

@UtilityClass
@Slf4j
public class ConfigManager {

    private static final PropertiesConfiguration config;

    static {
        // The environment comes from the app.env system property. If it is unset, the path is
        // core-urls/dev/config.properties; if it is set to prod, the path is
        // core-urls/prod/config.properties.
        String env = System.getProperty("app.env", "dev");
        String configPath = String.format("core-urls/%s/config.properties", env);
        try {
            Configurations configs = new Configurations();
            config = configs.properties(configPath);
        } catch (ConfigurationException e) {
            log.error("Failed to load {}", configPath, e);
            // Throwing here aborts class initialisation, so every later use of ConfigManager fails
            // as well.
            throw new ConfigurationLoadException("Failed to load " + configPath, e);
        }
    }

    public String getProperty(String key) {
        return config.getString(key);
    }
}
