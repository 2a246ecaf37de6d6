/*
 * Wraps state data for an expected-exception step; rendering hands the data to the renderer's
 * exception-thrown method and returns whatever text that method produces.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class ExceptionThrownStatement extends TestStatement   {
    public ExceptionThrownStatement(StateData stateData) {
        super(stateData);
    }

    @Override
    public String render(AbstractTestRenderer testRenderer) {
        return testRenderer.renderExceptionThrownStatement(stateData);
    }
}
