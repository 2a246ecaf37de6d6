/*
 * Names a cast by the name of the expression being cast and drops the target type. The inner
 * handler always gets the flag set to true.
 */
package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.CastExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@AllArgsConstructor
public class CastExpressionHandler implements ExpressionHandler {
    private final CastExpr castExpr;

    @Override
    public String getNamedExpression() {
        return ExpressionHandlerFactory.getExpressionHandler(castExpr.getExpression(), true).getNamedExpression();
    }

}
