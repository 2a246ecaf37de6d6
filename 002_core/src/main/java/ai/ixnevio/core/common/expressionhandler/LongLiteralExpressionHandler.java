/*
 * Names a long literal by its literal text as written.
 */
package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.LongLiteralExpr;

public class LongLiteralExpressionHandler implements ExpressionHandler {
    private final LongLiteralExpr literal;

    public LongLiteralExpressionHandler(final LongLiteralExpr longLiteralExpr) {
        this.literal = longLiteralExpr;
    }

    @Override
    public String getNamedExpression() {
        // getValue returns the source text, including any suffix, so 10L stays 10L; the integer
        // handler, by contrast, parses its value.
        return literal.getValue();
    }

}
