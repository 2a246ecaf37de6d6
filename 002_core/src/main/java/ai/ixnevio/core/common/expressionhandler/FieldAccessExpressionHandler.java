package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.common.constants.NamingConstants;
import ai.ixnevio.core.common.util.ExpressionHandlerUtil;

import com.github.javaparser.ast.expr.FieldAccessExpr;

/**
 * To represent named expressions of field access expressions
 */
public class FieldAccessExpressionHandler implements ExpressionHandler {
    private final FieldAccessExpr fieldAccessExpression;
    private final boolean positive;

    /**
     * Returns a new FieldAccessExpressionHandler instance
     *
     * @param fieldAccessExpression Field access expression to be handled
     * @param positive              Flag to identify if an expression is true or false
     */
    public FieldAccessExpressionHandler(FieldAccessExpr fieldAccessExpression, boolean positive) {
        this.fieldAccessExpression = fieldAccessExpression;
        this.positive = positive;
    }

    @Override
    public String getNamedExpression() {
        StringBuilder builder = new StringBuilder();
        final boolean[] notAppended = {false};
        fieldAccessExpression.getChildNodes().forEach(node -> {
            builder.append(ExpressionHandlerUtil.evaluateNode(node));
            if (!notAppended[0] && !positive) {
                builder.append(NamingConstants.NOT);
                notAppended[0] = true;
            }
        });
        return builder.toString();
    }
}
