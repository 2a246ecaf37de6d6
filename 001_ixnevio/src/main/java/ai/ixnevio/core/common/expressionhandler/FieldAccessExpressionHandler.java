/*
 * Renders a field access by concatenating the rendering of each child node in order, with "Not"
 * inserted once after the first child when the result is negated.
 */
package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.common.util.ExpressionHandlerUtil;

import com.github.javaparser.ast.expr.FieldAccessExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@AllArgsConstructor
public class FieldAccessExpressionHandler implements ExpressionHandler {

    private final FieldAccessExpr fieldAccessExpr;
    private final boolean evaluationResult;
    
    @Override
    public String getNamedExpression() {

        StringBuilder expression = new StringBuilder();
        // "Not" is inserted only once, right after the first child
        boolean[] addedEvaluation = {false};
        fieldAccessExpr.getChildNodes().forEach( node -> {
            expression.append(ExpressionHandlerUtil.evaluateNode(node));
            if(!addedEvaluation[0] && !evaluationResult) {
                expression.append("Not");
                addedEvaluation[0] = true;
            }
        });

        return expression.toString();
    }
}
