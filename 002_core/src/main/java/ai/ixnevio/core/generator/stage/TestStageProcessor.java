/*
 * Common contract for test generation stages: each reads the generation data and writes output
 * through the given renderer.
 */
package ai.ixnevio.core.generator.stage;

import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;

public interface TestStageProcessor {

    void execute(TestGenerationData testGenerationData, TestOutputData testOutputData, AbstractRenderer renderer);

}
