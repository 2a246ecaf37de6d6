package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.CastExpr;

/**
 * To represent named expressions of cast expressions
 */
public class CastExpressionHandler implements ExpressionHandler {
    private final CastExpr castExpression;

    /**
     * Returns a new CastExpressionHandler instance
     *
     * @param castExpression Cast expression to be handled
     */
    public CastExpressionHandler(CastExpr castExpression) {
        this.castExpression = castExpression;
    }

    @Override
    public String getNamedExpression() {
        return ExpressionHandlerFactory.createHandler(this.castExpression.getExpression(), true).getNamedExpression();
    }
}
