/*
 * Wraps state data for a field access together with a comment kept on the base class; rendering
 * passes only the state data to the renderer's field-access method.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class FieldAccessStatement extends TestStatement {

    public FieldAccessStatement(StateData stateData, String comment) {
        super(stateData, comment);
    }


    @Override
    public String render(AbstractTestRenderer testRenderer) {
        return testRenderer.renderFieldAccessStatement(stateData);
    }
}
