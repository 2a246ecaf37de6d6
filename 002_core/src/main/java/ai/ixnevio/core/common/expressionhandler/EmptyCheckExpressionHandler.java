/*
 * Names an emptiness check on a ForEachExpr's iterable. It names the iterable through
 * ExpressionHandlerFactory and then appends IsNotEmpty or IsEmpty depending on notEmpty.
 */
package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.common.expression.ForEachExpr;

public class EmptyCheckExpressionHandler implements ExpressionHandler {
    private final ForEachExpr expression;
    private final boolean notEmpty;

    public EmptyCheckExpressionHandler(final ForEachExpr expression, final boolean notEmpty) {
        this.expression = expression;
        this.notEmpty = notEmpty;
    }

    @Override
    public String getNamedExpression() {
        // The iterable is always named with the positive flag, so negation shows only in the
        // suffix; an iterable named Items gives ItemsIsEmpty when notEmpty is false.
        String iterableExpression = ExpressionHandlerFactory.createHandler(expression.getIterable(), true).getNamedExpression();
        if (notEmpty) {
            return iterableExpression + "IsNotEmpty";
        } else {
            return iterableExpression + "IsEmpty";
        }
    }
}
