/*
 * Assertion statement built without a comment; render hands its state data to the renderer's
 * assert method and returns that text unchanged.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class AssertStatement extends Statement2 {

	public AssertStatement(StateData stateData) {
		super(stateData);
	}

	@Override
	public String render(AbstractRenderer renderer) {
		return renderer.renderAssertStatement(stateData);
	}

}
