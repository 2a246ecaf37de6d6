/*
 * Assertion statement usable with or without a comment; like AssertStatement it renders through
 * the renderer's assert method, so its text depends only on the state data.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class NamedAssertStatement extends Statement2 {

	public NamedAssertStatement(StateData stateData) {
		super(stateData);
	}
	
	public NamedAssertStatement(StateData stateData, String comment) {
		super(stateData, comment);
	}

	@Override
	public String render(AbstractRenderer renderer) {
		return renderer.renderAssertStatement(stateData);
	}

}
