/*
 * Statement that always takes a comment; render passes its state data to the renderer's general
 * renderStatement method and returns that text.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class CallStatement extends Statement2 {
	public CallStatement(StateData stateData, String comment) {
		super(stateData, comment);
	}

	@Override
	public String render(AbstractRenderer renderer) {
		return renderer.renderStatement(stateData);
	}

}
