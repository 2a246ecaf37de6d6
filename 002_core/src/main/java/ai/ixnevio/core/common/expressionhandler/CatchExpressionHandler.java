package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.common.expression.CatchExpr;
import ai.ixnevio.core.common.types.TypeHandlerFactory;

/**
 * To represent named expressions of catch statements
 */
public class CatchExpressionHandler implements ExpressionHandler {
    private final CatchExpr caughtExpression;

    /**
     * Returns a new CatchExpressionHandler instance
     *
     * @param caughtExpression Catch statement to be handled
     */
    public CatchExpressionHandler(CatchExpr caughtExpression) {
        this.caughtExpression = caughtExpression;
    }

    @Override
    public String getNamedExpression() {
        return "Caught" + TypeHandlerFactory.create(this.caughtExpression.getCatchClause().getParameter().getType()).getNamedExpression();
    }
}
