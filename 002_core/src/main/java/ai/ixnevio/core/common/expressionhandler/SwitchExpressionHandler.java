package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.SwitchExpr;

/**
 * To represent named expressions of switch statements with case expressions in it
 */
public class SwitchExpressionHandler implements ExpressionHandler {
    private final SwitchExpr switchExpression;

    /**
     * Create a new SwitchExpressionHandler instance
     *
     * @param switchExpression Switch expression to be named
     */
    public SwitchExpressionHandler(SwitchExpr switchExpression) {
        this.switchExpression = switchExpression;
    }

    @Override
    public String getNamedExpression() {
        return ExpressionHandlerFactory.createHandler(this.switchExpression.getSelector(), true).getNamedExpression();
    }
}
