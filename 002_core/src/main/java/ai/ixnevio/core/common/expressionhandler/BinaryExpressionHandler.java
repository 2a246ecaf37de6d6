package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.enums.ExpressionOperatorResult;

import com.github.javaparser.ast.expr.BinaryExpr;

import java.util.Objects;

/**
 * To represent named expressions of binary statements
 */
public class BinaryExpressionHandler implements ExpressionHandler {
    private final BinaryExpr binaryExpression;
    private final boolean positive;

    /**
     * Returns a new BinaryExpressionHandler instance
     *
     * @param binaryExpression Binary statement to be handled
     * @param positive         Flag to identify if an expression is true or false
     */
    public BinaryExpressionHandler(BinaryExpr binaryExpression, boolean positive) {
        this.binaryExpression = binaryExpression;
        this.positive = positive;
    }

    @Override
    public String getNamedExpression() {
        String leftExpression = ExpressionHandlerFactory.createHandler(this.binaryExpression.getLeft(), true).getNamedExpression();
        String rightExpression = ExpressionHandlerFactory.createHandler(this.binaryExpression.getRight(), true).getNamedExpression();
        String operator = ExpressionOperatorResult.getOperatorValue(this.binaryExpression.getOperator().asString(), this.positive);
        if (Objects.equals(rightExpression, "Null")) {
            return leftExpression + ExpressionOperatorResult.getOperatorValue(operator + rightExpression, true);
        } else if (Objects.equals(leftExpression, "Null")) {
            return rightExpression + ExpressionOperatorResult.getOperatorValue(operator + leftExpression, true);
        } else {
            return leftExpression + operator + rightExpression;
        }
    }
}
