/*
 * Single entry point for the CLI's YAML generation, unit-test generation and credit tracking, so
 * callers do not deal with the separate services.
 */
package ai.ixnevio.core.cli.facade;

import java.io.IOException;

public interface TestingServicesFacade {
    /**
     * Generates input yamls for the application.
     */
    void generateYaml(String projectRoot, String fileReferencePath, String modulePath) throws IOException;

    void generateYamlForJar(String jarPath, String projectRoot, String fileReferencePath, String modulePath)
        throws IOException;

    void generateUnitTest(
        String applicationRootDir,
        String templatePath,
        String yamlLocation,
        String testLibraryVersion,
        String modulePath
    )
        throws IOException;

    /**
     * Credit methods depend on a credit service being present in the implementation.
     */
    void consumeCredits(long credits);

    boolean hasCreditsAvailable();

    /**
     * Reports credits consumed since the last send to the server.
     */
    void sendConsumedCredits();
}
