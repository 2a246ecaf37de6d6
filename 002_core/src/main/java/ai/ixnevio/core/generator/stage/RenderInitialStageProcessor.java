package ai.ixnevio.core.generator.stage;

import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;

/**
 * Processor to handle the initial rendering stage of the test generation
 */
public class RenderInitialStageProcessor implements TestStageProcessor {

    /**
     * Executes the initial rendering stage of the test generation.
     *
     * Sets up the renderer, renders the initial class parts and, if present,
     * the exception thrown statement.
     */
    @Override
    public void execute(TestGenerationData testGenerationData,
                        TestOutputData testOutputData,
                        AbstractRenderer renderer) {
        // The render calls below take no arguments, so they depend on what prepare receives here.
        renderer.prepare(testOutputData, testGenerationData);
        renderer.renderInitial();
        renderer.renderImports();
        renderer.renderFields();
        renderer.renderConstructors();

        // Rendered only when an expected exception was recorded. Its state data is passed, not the
        // exception itself.
        if (testOutputData.getExpectedException() != null) {
            renderer.renderExceptionThrownStatement(testOutputData.getExpectedException().getStateData());
        }
    }
}
