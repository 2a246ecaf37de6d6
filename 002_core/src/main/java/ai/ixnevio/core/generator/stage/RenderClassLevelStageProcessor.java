/*
 * Renders the class-level parts of a test after the per-path stages: before-all and after-all
 * blocks, one method per matching path, and finally the after-all method.
 */
package ai.ixnevio.core.generator.stage;

import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;

import java.util.Map;

/**
 * Renders the class-level methods of the test
 */
public class RenderClassLevelStageProcessor implements TestStageProcessor {

    @Override
    public void execute(TestGenerationData testGenerationData,
                        TestOutputData testOutputData,
                        AbstractRenderer renderer) {

        // Before-all and after-all blocks are rendered only when static variables exist and the
        // block has statements; with no static variables neither is rendered.
        if (!testOutputData.getStaticVariables().isEmpty() && !testOutputData.getBeforeAllStatements().isEmpty()) {
            renderer.renderBeforeAllStatements(testOutputData);
        }

        if (!testOutputData.getStaticVariables().isEmpty() && !testOutputData.getAfterAllStatements().isEmpty()) {
            renderer.renderAfterAllStatements(testOutputData);
        }

        // For each entry of the type to method map, every path whose test method name equals the
        // entry's value is rendered, so a name shared by two entries renders that path twice.
        for (Map.Entry entry : testOutputData.getTypeToTestMethodMap().entrySet()) {
            for (PathInputLevelGenerationData pathInputLevelGenerationData : testGenerationData.getPathGenerationDataList()) {
                if (pathInputLevelGenerationData.getTestMethodName().equals(entry.getValue())) {
                    renderer.renderMethod(pathInputLevelGenerationData);
                }
            }
        }

        renderer.renderAfterAllMethod(testGenerationData);
    }

}
