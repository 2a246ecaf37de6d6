/*
 * Statement built without a comment whose render returns the renderer's target text for its state
 * data.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class TargetStatement extends Statement2 {

	public TargetStatement(StateData stateData) {
		super(stateData);
	}

	@Override
	public String render(AbstractRenderer renderer) {
		return renderer.renderTarget(stateData);
	}

}
