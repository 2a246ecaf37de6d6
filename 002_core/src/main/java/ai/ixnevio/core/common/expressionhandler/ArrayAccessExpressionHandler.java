package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.ArrayAccessExpr;

/**
 * To represent named expressions of array access expressions
 */
public class ArrayAccessExpressionHandler implements ExpressionHandler {
    private final ArrayAccessExpr arrayAccessExpression;
    private final boolean indexOf;

    /**
     * Returns a new ArrayAccessExpressionHandler instance
     *
     * @param arrayAccessExpression Array access expression to be handled
     */
    public ArrayAccessExpressionHandler(ArrayAccessExpr arrayAccessExpression, boolean indexOf) {
        this.arrayAccessExpression = arrayAccessExpression;
        this.indexOf = indexOf;
    }

    @Override
    public String getNamedExpression() {
        String index = ExpressionHandlerFactory.createHandler(this.arrayAccessExpression.getIndex(), true).getNamedExpression();
        String array = ExpressionHandlerFactory.createHandler(this.arrayAccessExpression.getName(), true).getNamedExpression();
        if (this.indexOf) {
            return index + "IndexOf" + array;
        }
        return index + "NotIndexOf" + array;
    }
}
