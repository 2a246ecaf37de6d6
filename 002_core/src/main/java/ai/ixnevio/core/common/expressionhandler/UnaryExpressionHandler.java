package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.enums.ExpressionOperatorResult;

import com.github.javaparser.ast.expr.UnaryExpr;

/**
 * To represent named expressions of unary expressions
 */
public class UnaryExpressionHandler implements ExpressionHandler {
    private final UnaryExpr unaryExpression;
    private final boolean positive;

    /**
     * Returns a new UnaryExpressionHandler instance
     *
     * @param unaryExpression Unary expression to be handled
     * @param positive        Flag to identify if an expression is true or false
     */
    public UnaryExpressionHandler(UnaryExpr unaryExpression, boolean positive) {
        this.unaryExpression = unaryExpression;
        this.positive = positive;
    }

    @Override
    public String getNamedExpression() {
        boolean updatedPositive = this.positive;
        if (unaryExpression.getOperator().asString().equals(ExpressionOperatorResult.NOT_TRUE.operator)) {
            updatedPositive = !this.positive;
        }
        String operator = ExpressionOperatorResult.getOperatorValue(this.unaryExpression.getOperator().asString(), updatedPositive);
        String name = ExpressionHandlerFactory.createHandler(this.unaryExpression.getExpression(), updatedPositive).getNamedExpression();
        return operator + name;
    }
}
