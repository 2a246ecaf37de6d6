/*
 * Wraps state data for a per-test setup or teardown step and hands it to the renderer's
 * before-or-after-each method when rendered; it takes no comment, so its comment starts as null.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class BeforeOrAfterEachTestStatement extends TestStatement {

    public BeforeOrAfterEachTestStatement(StateData stateData) {
        super(stateData);
    }


    @Override
    public String render(AbstractTestRenderer testRenderer) {
        return testRenderer.renderBeforeOrAfterEachStatement(stateData);
    }
}
