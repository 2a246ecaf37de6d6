/*
 * Wraps state data for an assertion, optionally with a comment; rendering uses the renderer's
 * assert method, which AssertExceptionThrownJunit4Statement shares, and passes only the state
 * data.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class TestAssertStatement extends TestStatement {

    public TestAssertStatement(StateData stateData) {
        super(stateData);
    }


    public TestAssertStatement(StateData stateData, String comment) {
        super(stateData, comment);
    }



    @Override
    public String render(AbstractTestRenderer testRenderer) {
        return testRenderer.renderAssertStatement(stateData);
    }
}
