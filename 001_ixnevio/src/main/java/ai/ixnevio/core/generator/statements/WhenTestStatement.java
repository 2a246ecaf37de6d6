/*
 * Wraps state data for a stubbing step with a comment; rendering passes only the state data to the
 * renderer's when method.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class WhenTestStatement extends TestStatement {
    public WhenTestStatement(StateData stateData, String comment) {
        super(stateData, comment);
    }

    @Override
    public String render(AbstractTestRenderer testRenderer) {
        return testRenderer.renderWhenStatement(stateData);
    }
}
