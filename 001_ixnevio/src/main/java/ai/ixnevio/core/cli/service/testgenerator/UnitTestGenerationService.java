/*
 * Declares one operation: generating unit test source files from YAML input, written to a path.
 */
package ai.ixnevio.core.cli.service.testgenerator;

import java.io.IOException;

public interface UnitTestGenerationService {
    void generateUnitTestFromYaml(String projectRoot, String platform, String yamlPath, String frameworkVersion, String outputPath) throws IOException;

}
