package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.DoubleLiteralExpr;

/**
 * To represent named expressions of double statements
 */
public class DoubleLiteralExpressionHandler implements ExpressionHandler {
    private final DoubleLiteralExpr doubleLiteral;

    /**
     * Returns a new DoubleLiteralExpressionHandler instance
     *
     * @param doubleLiteral Double statement to be handled
     */
    public DoubleLiteralExpressionHandler(DoubleLiteralExpr doubleLiteral) {
        this.doubleLiteral = doubleLiteral;
    }

    @Override
    public String getNamedExpression() {
        return this.doubleLiteral.getValue().replace(".", "_");
    }
}
