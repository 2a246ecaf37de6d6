/*
 * Statement built without a comment whose render passes its state data to the renderer's
 * before-or-after-each method and returns the result as is.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class BeforeOrAfterEachStatement extends Statement2 {

	public BeforeOrAfterEachStatement(StateData stateData) {
		super(stateData);
	}

	@Override
	public String render(AbstractRenderer renderer) {
		return renderer.renderBeforeOrAfterEachStatement(stateData);
	}

}
