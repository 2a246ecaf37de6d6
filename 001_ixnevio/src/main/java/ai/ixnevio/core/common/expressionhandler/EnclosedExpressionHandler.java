/*
 * Names a parenthesized expression by its inner expression and passes the evaluation flag through
 * unchanged. The negation therefore applies to the inner expression, rather than being fixed at
 * true as in the cast handler.
 */
package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.EnclosedExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@AllArgsConstructor
public class EnclosedExpressionHandler implements ExpressionHandler {

    private final EnclosedExpr enclosedExpr;
    private final boolean evaluationResult;

    @Override
    public String getNamedExpression() {
        return ExpressionHandlerFactory.getExpressionHandler(enclosedExpr.getInner(), evaluationResult).getNamedExpression();
    }

}
