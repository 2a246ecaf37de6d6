/*
 * Wraps state data describing the target under test; rendering delegates to the renderer's target
 * method and returns its text unchanged.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class TargetFieldTestStatement extends TestStatement {
    public TargetFieldTestStatement(StateData stateData) {
        super(stateData);
    }

    @Override
    public String render(AbstractTestRenderer testRenderer) {
        return testRenderer.renderTarget(stateData);
    }
}
