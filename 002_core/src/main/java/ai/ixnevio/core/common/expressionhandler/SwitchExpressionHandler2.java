/*
 * Names one case of a switch: Switch, then the selector's name, then either Case with the case
 * label's name or CaseDefault.
 */
package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.common.expression.SwitchCaseExpr;

public class SwitchExpressionHandler2 implements ExpressionHandler {
    private final SwitchCaseExpr switchExpr;

    public SwitchExpressionHandler2(final SwitchCaseExpr switchExpr) {
        this.switchExpr = switchExpr;
    }

    @Override
    public String getNamedExpression() {
        // A null case expression means the default case; a selector named Mode with label 1 gives
        // SwitchModeCase1.
        if (switchExpr.getExpression() == null) {
            return "Switch" + ExpressionHandlerFactory.createHandler(switchExpr.getSwitchExpression().getSelector(), true).getNamedExpression() + "CaseDefault";
        } else {
            return "Switch" + ExpressionHandlerFactory.createHandler(switchExpr.getSwitchExpression().getSelector(), true).getNamedExpression() + "Case" + ExpressionHandlerFactory.createHandler(switchExpr.getExpression(), true).getNamedExpression();
        }
    }
}
