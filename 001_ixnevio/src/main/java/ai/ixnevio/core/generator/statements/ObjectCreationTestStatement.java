/*
 * Wraps state data for creating an object, with or without a comment; the comment lives on the
 * base class and never reaches the renderer, which receives only the state data and returns the
 * statement text.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class ObjectCreationTestStatement extends TestStatement {
    public ObjectCreationTestStatement(StateData stateData) {
        super(stateData);
    }

    public ObjectCreationTestStatement(StateData stateData, String comment) {
        super(stateData, comment);
    }

    @Override
    public String render(AbstractTestRenderer testRenderer){
        return testRenderer.renderObjectCreationStatement(stateData);
    }
}
