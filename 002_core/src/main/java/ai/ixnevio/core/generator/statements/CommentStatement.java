package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class CommentStatement extends Statement2 {

	public CommentStatement(StateData stateData, String comment) {
		super(stateData, comment);
	}

	/**
	 * Rendering twice feeds the already rendered comment back into the renderer.
	 */
	@Override
	public String render(AbstractRenderer renderer) {
		// the rendered text is kept as the comment; no code line is produced
		comment = renderer.renderStatementAs(stateData, comment);
		return "";
	}

}
