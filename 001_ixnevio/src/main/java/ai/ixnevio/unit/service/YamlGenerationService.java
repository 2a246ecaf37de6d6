/*
 * Contract for generating YAML from a project root, a file reference and a module path.
 */
package ai.ixnevio.unit.service;

import java.io.IOException;

public interface YamlGenerationService {

    void generateYaml(String projectRoot, String fileReferencePath, String modulePath) throws IOException;
}
