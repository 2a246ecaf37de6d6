/*
 * Declares YAML generation for a project class, with a variant that takes an explicit jar path.
 */
package ai.ixnevio.core.cli.service.yaml;

import java.io.IOException;

public interface YamlGenerationService {
    void generateYaml(String projectRoot, String fileReferencePath, String modulePath) throws IOException;

    void generateYamlForVsCode(String jarPath, String projectRoot, String fileReferencePath, String modulePath) throws IOException;
}
