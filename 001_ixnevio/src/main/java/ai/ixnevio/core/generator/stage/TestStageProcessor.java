/*
 * One step of test generation: execute receives the input data, the output data and the renderer.
 */
package ai.ixnevio.core.generator.stage;

import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;

public interface TestStageProcessor {
    void execute(TestGenerationData inputData, TestOutputData outputData, AbstractTestRenderer abstractTestRenderer);
}
