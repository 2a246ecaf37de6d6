/*
 * Statement built without a comment whose render returns the renderer's exception-thrown text for
 * its state data, adding no logic of its own.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class ExceptionThrownStatement extends Statement2 {

	public ExceptionThrownStatement(StateData stateData) {
		super(stateData);
	}

	@Override
	public String render(AbstractRenderer renderer) {
		return renderer.renderExceptionThrownStatement(stateData);
	}

}
