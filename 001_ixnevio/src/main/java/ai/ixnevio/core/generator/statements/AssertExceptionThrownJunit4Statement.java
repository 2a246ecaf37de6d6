/*
 * Wraps state data for a JUnit 4 style exception assertion; rendering goes through the renderer's
 * general assert method, the same call TestAssertStatement makes, and passes only the state data.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class AssertExceptionThrownJunit4Statement extends TestStatement {

    public AssertExceptionThrownJunit4Statement(StateData stateData) {
        super(stateData);
    }

    @Override
    public String render(AbstractTestRenderer testRenderer) {
        return testRenderer.renderAssertStatement(stateData);
    }
}
