/*
 * Adds an import of Spring Boot's SpringBootApplication annotation to the test output; the
 * generation data is not read and nothing is produced per path.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.util.ImportManager;

public class SpringBootApplicationHandler extends AbstractHandler {

    public SpringBootApplicationHandler(ClassLoader classLoader) {
        super(classLoader);
    }

    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        ImportManager importManager = new ImportManager(classLoader);
        importManager.addImport("org.springframework.boot.autoconfigure.SpringBootApplication", testOutputData);
    }
}
