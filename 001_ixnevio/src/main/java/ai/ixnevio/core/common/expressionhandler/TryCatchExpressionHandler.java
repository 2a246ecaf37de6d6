/*
 * Names a caught-exception path as Caught followed by the fragment that TypeFactory produces for
 * the type of the catch clause parameter.
 */
package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.common.expression.TryCatchExpr;
import ai.ixnevio.core.common.types.TypeFactory;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@AllArgsConstructor
@EqualsAndHashCode
public class TryCatchExpressionHandler implements ExpressionHandler {

    private final TryCatchExpr tryCatchExpr;
    @Override
    public String getNamedExpression() {
        // Only the parameter type affects the name. The variable name and the catch body do not.
        return "Caught"+ TypeFactory.getTypeHandler(tryCatchExpr.getCatchClause().getParameter().getType()).getNamedExpression();
    }
}
