/*
 * Wraps state data for a mocked variable together with a comment; rendering passes only the state
 * data to the renderer's mock-variable method.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class TestMockStatement extends TestStatement {
    public TestMockStatement(StateData stateData, String comment) {
        super(stateData, comment);
    }

    @Override
    public String render(AbstractTestRenderer testRenderer) {
        return testRenderer.renderMockVariable(stateData);
    }
}
