/*
 * Wraps state data for a static method call plus a comment; rendering reuses the renderer's
 * object-creation method, which receives only the state data and returns the text.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class StaticMethodStatement extends TestStatement {

    public StaticMethodStatement(StateData stateData, String comment) {
        super(stateData, comment);
    }

    @Override
    public String render(AbstractTestRenderer testRenderer) {
        return testRenderer.renderObjectCreationStatement(stateData);
    }
}
