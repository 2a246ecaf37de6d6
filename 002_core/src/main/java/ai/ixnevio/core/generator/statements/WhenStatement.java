/*
 * Statement that always takes a comment; render returns the renderer's when-statement text for its
 * state data, adding nothing else.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class WhenStatement extends Statement2 {

	public WhenStatement(StateData stateData, String comment) {
		super(stateData, comment);
	}

	@Override
	public String render(AbstractRenderer renderer) {
		return renderer.renderWhenStatement(stateData);
	}


}
