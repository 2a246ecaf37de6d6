package ai.ixnevio.unit.utils;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

/**
 * Reads the settings of the Maven-driven programs from a properties file: by default
 * {@code .ixnevio/ixnevio-maven-config.properties} in the working directory, or the file named by the
 * system property {@code ixnevio.maven.config}. The git-diff programs expect the nine keys projectRoot,
 * moduleName, testingFramework, testingFrameworkVersion, testJavaSrcDir, sourceBranch, targetBranch,
 * runTestForAllClasses and ixnevioCliStatus; the codeless ones the seven keys projectRoot, moduleName,
 * testingFramework, testingFrameworkVersion, testJavaSrcDir, ixnevioCliStatus and testResourceDir.
 */
@Slf4j
@UtilityClass
public class ReadMavenConfig {

    public static final String CONFIG_FILE_PROPERTY = "ixnevio.maven.config";
    public static final String DEFAULT_CONFIG_FILE = ".ixnevio/ixnevio-maven-config.properties";

    /**
     * Returns every entry of the file, values trimmed; a missing or unreadable file gives an empty map,
     * which the callers report as a wrong number of settings.
     */
    public static Map<String, String> readConfigFile() {
        Path configFile = Path.of(System.getProperty(CONFIG_FILE_PROPERTY, DEFAULT_CONFIG_FILE));
        Map<String, String> config = new LinkedHashMap<>();
        if (!Files.isRegularFile(configFile)) {
            log.error("Maven config file not found: {}", configFile.toAbsolutePath());
            return config;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            log.error("Failed to read Maven config file {}", configFile.toAbsolutePath(), e);
            return config;
        }
        properties.stringPropertyNames().stream().sorted()
                .forEach(key -> config.put(key, properties.getProperty(key).trim()));
        log.info("Read {} settings from {}", config.size(), configFile.toAbsolutePath());
        return config;
    }
}
