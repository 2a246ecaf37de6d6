/*
 * Statement that always takes a comment; render returns the renderer's mock-variable text for its
 * state data and adds nothing else.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class MockVariableStatement extends Statement2 {
	public MockVariableStatement(StateData stateData, String comment) {
		super(stateData, comment);
	}

	@Override
	public String render(AbstractRenderer renderer) {
		return renderer.renderMockVariable(stateData);
	}

}
