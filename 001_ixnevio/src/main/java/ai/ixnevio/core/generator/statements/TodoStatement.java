/*
 * Represents a to-do entry: render hands state data and the current comment to the renderer,
 * overwrites the comment with the result and returns an empty string, so the output travels in the
 * comment.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class TodoStatement extends TestStatement {
    public TodoStatement(StateData stateData, String comment) {
        super(stateData, comment);
    }

    @Override
    public String render(AbstractTestRenderer testRenderer) {
        this.comment = testRenderer.addParticularTodoStatement(this.stateData, this.comment);
        return "";
    }
}
