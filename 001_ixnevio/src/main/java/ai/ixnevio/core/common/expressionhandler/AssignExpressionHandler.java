/*
 * Names an assignment by concatenating the named target, a word for its operator and the named
 * value, taking each operand's name from a handler created recursively.
 */
package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.enums.ExpressionOperatorResult;

import com.github.javaparser.ast.expr.AssignExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@AllArgsConstructor
public class AssignExpressionHandler implements ExpressionHandler {
    private final AssignExpr assignExpr;

    @Override
    public String getNamedExpression() {
        String target = ExpressionHandlerFactory.getExpressionHandler(assignExpr.getTarget(), true).getNamedExpression();
        // The operator token from asString is mapped with the flag fixed at true, so an assignment
        // name never has a negated form.
        String operator = ExpressionOperatorResult.getOperatorValue(assignExpr.getOperator().asString(), true);
        String value = ExpressionHandlerFactory.getExpressionHandler(assignExpr.getValue(), true).getNamedExpression();
        return target + operator + value;
    }

}
