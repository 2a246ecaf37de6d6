/*
 * Loads the telemetry properties resource into one shared instance when the class is first
 * initialised, and serves lookups by key from it. Load failures are rethrown unchecked inside
 * static initialisation, so they surface at the first getProperty call as a class initialisation
 * error.
 */
package ai.ixnevio.common.telemetry.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {
    private final static PropertiesUtil INSTANCE = new PropertiesUtil();
    private final Properties properties;

    private PropertiesUtil() {
        this.properties = new Properties();
        ClassLoader classloader = getClass().getClassLoader();
        try (InputStream input = classloader.getResourceAsStream(ConstantUtil.TELEMETRY_PROPERTIES_FILE)) {
            properties.load(input);
        } catch (final FileNotFoundException ex) {
            throw new RuntimeException("Caught FileNotFoundException: " + ex);
        } catch (final IOException ex) {
            throw new RuntimeException("Caught IOException: " + ex);
        }
    }

    public static String getProperty(String name) {
        // Returns null when the key is absent.
        return INSTANCE.properties.getProperty(name);
    }
}
