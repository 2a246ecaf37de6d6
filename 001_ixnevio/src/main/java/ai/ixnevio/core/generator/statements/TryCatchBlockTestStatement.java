/*
 * Wraps the state data of a catch block; rendering hands it to the renderer's try-catch method and
 * returns the text that method produces.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class TryCatchBlockTestStatement extends TestStatement {
    public TryCatchBlockTestStatement(StateData catchBlockStateData) {
        super(catchBlockStateData);
    }

    @Override
    public String render(AbstractTestRenderer testRenderer) {
        return testRenderer.renderTryCatchStatement(stateData);
    }
}
