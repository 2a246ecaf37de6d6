package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.ConditionalExpr;

/**
 * To represent named expressions of conditional statements
 */
public class ConditionalExpressionHandler implements ExpressionHandler {
    private final ConditionalExpr conditionalExpression;
    private final boolean thenBranch;

    /**
     * Returns a new ConditionalExpressionHandler instance
     *
     * @param conditionalExpression Conditional statement to be handled
     * @param thenBranch            Flag to identify if a statement consists of then or else condition
     */
    public ConditionalExpressionHandler(ConditionalExpr conditionalExpression, boolean thenBranch) {
        this.conditionalExpression = conditionalExpression;
        this.thenBranch = thenBranch;
    }

    @Override
    public String getNamedExpression() {
        String condition = ExpressionHandlerFactory.createHandler(this.conditionalExpression.getCondition(), true).getNamedExpression();
        if (this.thenBranch) {
            return condition + ExpressionHandlerFactory.createHandler(this.conditionalExpression.getThenExpr(), true).getNamedExpression();
        } else {
            return condition + ExpressionHandlerFactory.createHandler(this.conditionalExpression.getElseExpr(), true).getNamedExpression();
        }
    }
}
