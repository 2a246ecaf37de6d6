/*
 * Names a ternary expression as the named condition followed by the name of one branch, picked by
 * the evaluation flag.
 */
package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.ConditionalExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@AllArgsConstructor
public class ConditionalExpressionHandler implements ExpressionHandler {
    private final ConditionalExpr conditionalExpr;
    private final boolean evaluationResult;

    @Override
    public String getNamedExpression() {
        String condition = ExpressionHandlerFactory.getExpressionHandler(conditionalExpr.getCondition(), true).getNamedExpression();
        // Flag true appends the then-branch name and false appends the else-branch name. The
        // condition is always named unnegated, so both outcomes share the same prefix.
        if (evaluationResult) {
            return condition + ExpressionHandlerFactory.getExpressionHandler(conditionalExpr.getThenExpr(), true).getNamedExpression();
        }
        return condition + ExpressionHandlerFactory.getExpressionHandler(conditionalExpr.getElseExpr(), true).getNamedExpression();
    }

}
