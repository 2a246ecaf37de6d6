/*
 * Wraps state data for the act step of a test; it has no constructor that takes a comment, so its
 * comment starts as null.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class TestActStatement extends TestStatement {

    public TestActStatement(StateData stateData) {
        super(stateData);
    }

    @Override
    public String render(AbstractTestRenderer testRenderer) {
        return null;
    }
}
