/*
 * Passes each facade call straight to one of three injected services: YAML generation, unit-test
 * generation or credit tracking. It holds no state of its own beyond those references, so
 * thread-safety and error handling come from the services.
 */
package ai.ixnevio.core.cli.facade;

import ai.ixnevio.core.cli.credit.service.UsageCreditService;
import ai.ixnevio.core.cli.service.testgenerator.UnitTestGenerationService;
import ai.ixnevio.core.cli.service.yaml.YamlGenerationService;

import java.io.IOException;

public class TestingServicesFacadeImpl implements TestingServicesFacade {

    private final UnitTestGenerationService unitTestGenerationService;
    private final YamlGenerationService yamlGenerationService;
    /**
     * Can be null when built by createCodelessFacade; the credit methods below would then throw
     * NullPointerException.
     */
    private final UsageCreditService usageCreditService;

    public TestingServicesFacadeImpl(UnitTestGenerationService unitTestGenerationService, YamlGenerationService yamlGenerationService, UsageCreditService usageCreditService) {
        this.unitTestGenerationService = unitTestGenerationService;
        this.yamlGenerationService = yamlGenerationService;
        this.usageCreditService = usageCreditService;
    }

    @Override
    public void generateYaml(String applicationRootDir, String inputPath, String appGenName) throws IOException {
        yamlGenerationService.generateYaml(applicationRootDir, inputPath, appGenName);
    }

    @Override
    public void generateYamlForJar(String jarPath, String projectRoot, String inputPath, String appGenName)
        throws IOException {
        // The JAR variant is served by the service's generateYamlForVsCode method.
        yamlGenerationService.generateYamlForVsCode(jarPath, projectRoot, inputPath, appGenName);
    }

    @Override
    public void generateUnitTest(
            String applicationRootDir,
            String templatePath,
            String yamlLocation,
            String testLibraryVersion,
            String modulePath
    )
        throws IOException {
        // All five arguments pass through unchanged and in order; IOException from the service
        // propagates to the caller.
        unitTestGenerationService.generateUnitTestFromYaml(
            applicationRootDir, templatePath, yamlLocation, testLibraryVersion, modulePath
        );
    }

    @Override
    public void consumeCredits(long creditsConsumed) {
        usageCreditService.consumeCredits(creditsConsumed);
    }

    @Override
    public boolean hasCreditsAvailable() {
        return usageCreditService.hasCreditsAvailable();
    }

    @Override
    public void sendConsumedCredits() {
        usageCreditService.sendConsumedCreditsToServer();
    }

}
