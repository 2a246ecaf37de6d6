/*
 * Base type for the generated test lines: each subclass keeps its state data and optional comment
 * here and supplies render, which turns the statement into text given an AbstractTestRenderer.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;
import ai.ixnevio.core.generator.statements.bean.StateData;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public abstract class TestStatement {
    protected String comment;
    protected StateData stateData;
    protected TestStatement(StateData stateData) {
        this.stateData = stateData;
        this.comment = null;
    }
    protected TestStatement(StateData stateData, String comment) {
        this.stateData = stateData;
        this.comment = comment;
    }
    public abstract String render(AbstractTestRenderer testRenderer);

}
