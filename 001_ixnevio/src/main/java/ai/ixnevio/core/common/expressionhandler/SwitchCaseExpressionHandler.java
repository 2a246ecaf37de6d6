/*
 * Names one switch case by joining the selector's fragment and the case label's fragment. Both are
 * evaluated for the true outcome through ExpressionHandlerFactory.
 */
package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.common.expression.SwitchCaseExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@AllArgsConstructor
@EqualsAndHashCode
public class SwitchCaseExpressionHandler implements ExpressionHandler {

    private final SwitchCaseExpr  switchCaseExpr;

    @Override
    public String getNamedExpression() {
        // A null label gives the CaseDefault suffix. Otherwise, for selector x and label 1, the
        // result is Switch, then the fragment of x, then Case, then the fragment of 1.
        if(switchCaseExpr.getLabel()==null){
            return "Switch"+ExpressionHandlerFactory.getExpressionHandler(switchCaseExpr.getSwitchExpr().getSelector(),true).getNamedExpression()+"CaseDefault";
        }
        return "Switch"+ExpressionHandlerFactory.getExpressionHandler(switchCaseExpr.getSwitchExpr().getSelector(),true).getNamedExpression()+"Case"+ExpressionHandlerFactory.getExpressionHandler(switchCaseExpr.getLabel(),true).getNamedExpression();
    }
}
