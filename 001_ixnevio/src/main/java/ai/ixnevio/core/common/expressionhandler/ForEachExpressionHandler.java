/*
 * Renders a project for-each expression as an emptiness check on its iterable, with a suffix
 * chosen by the evaluation result.
 */
package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.common.expression.ForEachExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@AllArgsConstructor
public class ForEachExpressionHandler implements ExpressionHandler {

    private final ForEachExpr forEachExpr;
    private final boolean evaluationResult;
    
    @Override
    public String getNamedExpression() {
        // The iterable is rendered with true so it carries no "Not" of its own. The suffix alone
        // expresses the sense, so "items" becomes "itemsIsNotEmpty" or "itemsIsEmpty".
        final String iterable = ExpressionHandlerFactory.getExpressionHandler(forEachExpr.getIterable(), true).getNamedExpression();
        if(evaluationResult){
            return iterable + "IsNotEmpty";
        }
        return iterable + "IsEmpty";
    }
}
