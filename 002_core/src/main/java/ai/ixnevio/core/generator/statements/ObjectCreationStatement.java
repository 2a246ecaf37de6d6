/*
 * Object creation statement with an optional comment, left null by the one-argument constructor;
 * render returns the renderer's object-creation text for its state data.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class ObjectCreationStatement extends Statement2 {

	public ObjectCreationStatement(StateData stateData) {
		super(stateData);
	}

	public ObjectCreationStatement(StateData stateData, String comment) {
		super(stateData, comment);
	}

	@Override
	public String render(AbstractRenderer renderer) {
		return renderer.renderObjectCreationStatement(stateData);
	}

}
