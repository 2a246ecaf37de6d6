package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.EnclosedExpr;

/**
 * To represent named expressions of enclosed statements
 */
public class EnclosedExpressionHandler implements ExpressionHandler {
    private final EnclosedExpr enclosedExpression;
    private final boolean positive;

    /**
     * Returns a new EnclosedExpressionHandler instance
     *
     * @param enclosedExpression Enclosed statement to be handled
     * @param positive           Flag to identify if an expression is true or false
     */
    public EnclosedExpressionHandler(EnclosedExpr enclosedExpression, boolean positive) {
        this.enclosedExpression = enclosedExpression;
        this.positive = positive;
    }

    @Override
    public String getNamedExpression() {
        return ExpressionHandlerFactory.createHandler(this.enclosedExpression.getInner(), this.positive).getNamedExpression();
    }
}
