/*
 * Names a unary expression as an operator fragment followed by the fragment of its operand. The
 * operand is evaluated under the outcome, which may be flipped.
 */
package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.enums.ExpressionOperatorResult;

import com.github.javaparser.ast.expr.UnaryExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@AllArgsConstructor
@EqualsAndHashCode
public class UnaryExpressionHandler implements ExpressionHandler{
    private final UnaryExpr unaryExpr;
    private final boolean evaluationResult;

    @Override
    public String getNamedExpression() {
        boolean finalEvaluation = evaluationResult;
        // When the operator matches NOT_TRUE's operator, the outcome is inverted first. Both the
        // operator lookup and the operand handler then use the inverted value, so the operand is
        // named for the opposite branch.
        if(unaryExpr.getOperator().asString().equals(ExpressionOperatorResult.NOT_TRUE.operator)){
            finalEvaluation = !evaluationResult;
        }
        String operator = ExpressionOperatorResult.getOperatorValue(unaryExpr.getOperator().asString(),finalEvaluation);
        return operator+ ExpressionHandlerFactory.getExpressionHandler(unaryExpr.getExpression(),finalEvaluation).getNamedExpression();
    }
}
