/*
 * Names a whole switch by its selector alone, asking the factory for the true outcome, which is
 * the same fragment each case name embeds after Switch.
 */
package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.SwitchExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@AllArgsConstructor
@EqualsAndHashCode
public class SwitchExpressionHandler implements ExpressionHandler {

    private final SwitchExpr switchExpr;
    @Override
    public String getNamedExpression() {
        return ExpressionHandlerFactory.getExpressionHandler(switchExpr.getSelector(),true).getNamedExpression();
    }
}
