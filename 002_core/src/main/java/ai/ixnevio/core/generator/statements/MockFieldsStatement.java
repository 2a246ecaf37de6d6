/*
 * Statement built without a comment whose render returns the renderer's mock-fields text for its
 * state data, with no logic of its own.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class MockFieldsStatement extends Statement2 {

	public MockFieldsStatement(StateData stateData) {
		super(stateData);
	}

	@Override
	public String render(AbstractRenderer renderer) {
		return renderer.renderMockFields(stateData);
	}

}
