/*
 * Abstract base for statements: each holds state data and an optional comment, and each subclass
 * picks which renderer method turns that state data into text. Lombok equality and hashing cover
 * both fields, while toString is hand-written with the label TestStatement.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@EqualsAndHashCode
public abstract class Statement2 {
	protected String comment;
	protected StateData stateData;

	protected Statement2(StateData stateData) {
		this.stateData = stateData;
		this.comment=null;
	}
	
	protected Statement2(StateData stateData, String comment) {
		this.stateData = stateData;
		this.comment=comment;
	}
	abstract public String render(AbstractRenderer renderer);

	@Override
	public String toString() {
		return "TestStatement(comment=" + getComment() + ", stateData=" + getStateData() + ")";
	}
}
