/*
 * Object creation statement that always takes a comment and renders through the same renderer
 * method as ObjectCreationStatement, so both yield the same text for equal state data.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

public class NamedObjectCreationStatement extends Statement2 {

	public NamedObjectCreationStatement(StateData stateData, String comment) {
		super(stateData, comment);
	}

	@Override
	public String render(AbstractRenderer renderer) {
		return renderer.renderObjectCreationStatement(stateData);
	}

}
