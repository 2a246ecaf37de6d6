/*
 * Statement that keeps its state data but renders to null rather than an empty string, so callers
 * using rendered text must handle null.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class NullStatement extends Statement2 {

	public NullStatement(StateData stateData) {
		super(stateData);
	}

	@Override
	public String render(AbstractRenderer renderer) {
		return null;
	}

}
