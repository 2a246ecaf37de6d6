package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.BooleanLiteralExpr;

import org.apache.commons.lang3.StringUtils;

/**
 * To represent named expressions of boolean labels
 */
public class BooleanLiteralExpressionHandler implements ExpressionHandler {
    private final BooleanLiteralExpr booleanLiteral;

    /**
     * Returns a new BooleanLiteralExpressionHandler instance
     *
     * @param booleanLiteral Boolean label to be handled
     */
    public BooleanLiteralExpressionHandler(BooleanLiteralExpr booleanLiteral) {
        this.booleanLiteral = booleanLiteral;
    }

    @Override
    public String getNamedExpression() {
        return StringUtils.capitalize(booleanLiteral.toString());
    }
}
