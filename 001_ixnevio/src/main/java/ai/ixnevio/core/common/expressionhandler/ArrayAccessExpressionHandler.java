/*
 * Turns an array access expression into a name fragment. It names the index and the array through
 * handlers created recursively by the factory, then joins them with IndexOf, or with NotIndexOf
 * when the evaluation flag is false.
 */
package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.ArrayAccessExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@AllArgsConstructor
public class ArrayAccessExpressionHandler implements ExpressionHandler {
    private final ArrayAccessExpr arrayAccessExpr;
    private final boolean evaluationResult;

    @Override
    public String getNamedExpression() {
        String index = ExpressionHandlerFactory.getExpressionHandler(arrayAccessExpr.getIndex(), true).getNamedExpression();
        String name = ExpressionHandlerFactory.getExpressionHandler(arrayAccessExpr.getName(), true).getNamedExpression();
        // The flag only switches the joining word. Both operands are always named with the flag
        // set to true.
        if (evaluationResult) {
            return index + "IndexOf" + name;
        }
        return index + "NotIndexOf" + name;
    }

}
