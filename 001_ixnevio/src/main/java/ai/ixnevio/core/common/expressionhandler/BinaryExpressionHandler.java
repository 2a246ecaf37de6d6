/*
 * Builds a name for a binary expression from its named left and right operands and an operator
 * word chosen from the operator token and the evaluation flag. A comparison against a Null operand
 * collapses into a single combined operator word.
 */
package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.enums.ExpressionOperatorResult;

import com.github.javaparser.ast.expr.BinaryExpr;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@AllArgsConstructor
public class BinaryExpressionHandler implements ExpressionHandler {
    private final BinaryExpr binaryExpr;
    private final boolean evaluationResult;

    @Override
    public String getNamedExpression() {
        String left = ExpressionHandlerFactory.getExpressionHandler(binaryExpr.getLeft(), true).getNamedExpression();
        String right = ExpressionHandlerFactory.getExpressionHandler(binaryExpr.getRight(), true).getNamedExpression();
        // Only the operator word reflects the evaluation flag. The operands are always named as if
        // the flag were true.
        String operator = ExpressionOperatorResult.getOperatorValue(binaryExpr.getOperator().asString(), evaluationResult);
        // When one side names to Null, the operator word plus Null is looked up again as a
        // combined key and the Null side is dropped. The right side is checked first, so if both
        // sides are Null the left is kept.
        if (Objects.equals(right, "Null")) {
            operator = ExpressionOperatorResult.getOperatorValue(operator + right, true);
            return left + operator;
        }
        if (Objects.equals(left, "Null")) {
            operator = ExpressionOperatorResult.getOperatorValue(operator + left, true);
            return right + operator;
        }
        return left + operator + right;
    }
}
