/*
 * Builds the skeleton of the test class in a fixed order. First it generates the file-writing
 * parser, then the library's initial setup, then fields, class-level mocks and the target
 * statement. It renders an exception-thrown statement only when the output data holds one.
 */
package ai.ixnevio.core.generator.stage;

import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class TestArrangeStage implements TestStageProcessor {
    @Override
    public void execute(final TestGenerationData inputData, final TestOutputData outputData, final AbstractTestRenderer abstractTestRenderer) {

        abstractTestRenderer.generateTestFileWritingParser(outputData, inputData);
        abstractTestRenderer.renderInitial();

        abstractTestRenderer.renderFieldStatements();

        abstractTestRenderer.renderClassLevelMocks();
        abstractTestRenderer.renderTargetStatement();

        // Without an exception-thrown statement in the output data, this step is skipped and no
        // exception rendering happens.
        if (outputData.getExceptionThrownStatement() != null) {
            abstractTestRenderer.renderExceptionThrownStatement(outputData.getExceptionThrownStatement().getStateData());
        }
    }
}
