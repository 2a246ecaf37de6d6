/*
 * Statement built without a comment whose render passes its state data to the renderer's try-catch
 * method and returns that text.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class TryCatchStatement extends Statement2 {

	public TryCatchStatement(StateData stateData) {
		super(stateData);
	}

	@Override
	public String render(AbstractRenderer renderer) {
		return renderer.renderTryCatchStatement(stateData);
	}

}
