/*
 * Ignores the generation data and changes nothing but the output's import set, through a single
 * ImportUtil call.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.util.ImportUtil;

/**
 * Adds the SpringBootApplication import to the generated test class.
 */
public class SpringWebMvcAfterAllMethodHandler extends ClassDataHandler {
    @Override
    public void process(final TestGenerationData inputData, final TestOutputData outputData) {
        ImportUtil.addImportStatement("org.springframework.boot.autoconfigure.SpringBootApplication", outputData);
    }
}
