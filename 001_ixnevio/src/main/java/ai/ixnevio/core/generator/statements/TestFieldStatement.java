/*
 * Wraps state data for a mocked field declaration; rendering hands it to the renderer's
 * mock-fields method and returns the text it produces.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class TestFieldStatement extends TestStatement {

    public TestFieldStatement(StateData stateData) {
        super(stateData);
    }

    @Override
    public String render(AbstractTestRenderer testRenderer) {
        return testRenderer.renderMockFields(stateData);
    }
}
