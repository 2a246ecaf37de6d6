/*
 * Base handler that records whether the handled code contains a break, return, throw or continue.
 * Flags are merged upward from child handlers with a logical OR, so once set they stay set until a
 * reset method clears them. Only break, continue and throw have reset methods; return cannot be
 * cleared.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public abstract class AbstractExpressionHandler implements ExpressionHandler {
    protected boolean isReturnStatement;
    protected boolean isBreakStatement;
    protected boolean isThrowStatement;
    protected boolean isContinueStatement;

    /**
     * Merging never clears a flag: a child with only return set makes this handler report
     * isJumpFlag true, even if it had no flags before.
     */
    public void updateJumpFlags(final AbstractExpressionHandler childStatementHandler) {
        this.isBreakStatement = this.isBreakStatement || childStatementHandler.isBreakStatement;
        this.isReturnStatement = this.isReturnStatement || childStatementHandler.isReturnStatement;
        this.isThrowStatement = this.isThrowStatement || childStatementHandler.isThrowStatement;
        this.isContinueStatement = this.isContinueStatement || childStatementHandler.isContinueStatement;
    }

    public boolean isJumpFlag() {
        return this.isBreakStatement || this.isReturnStatement || this.isThrowStatement || this.isContinueStatement;
    }

    public void resetBreakFlag() {
        this.isBreakStatement = false;
    }

    public void resetContinueFlag() {
        this.isContinueStatement = false;
    }

    public void resetThrowFlag() {
        this.isThrowStatement = false;
    }
}
