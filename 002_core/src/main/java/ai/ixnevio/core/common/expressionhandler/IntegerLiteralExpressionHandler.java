/*
 * Names an integer literal by its parsed numeric value rather than its source text.
 */
package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.IntegerLiteralExpr;

public class IntegerLiteralExpressionHandler implements ExpressionHandler {
    public final IntegerLiteralExpr literal;

    public IntegerLiteralExpressionHandler(IntegerLiteralExpr literal) {
        this.literal = literal;
    }

    @Override
    public String getNamedExpression() {
        // asNumber parses the literal, so radix prefixes and underscores are resolved; for example
        // 0x10 becomes 16.
        return literal.asNumber().toString();
    }
}
