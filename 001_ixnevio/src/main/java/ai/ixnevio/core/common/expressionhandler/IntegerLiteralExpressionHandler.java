/*
 * Renders an int literal as its numeric value rather than its source text.
 */
package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.IntegerLiteralExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@AllArgsConstructor
public class IntegerLiteralExpressionHandler implements ExpressionHandler {

    public final IntegerLiteralExpr integerLiteralExpr;
    
     @Override
    public String getNamedExpression() {
        // asNumber parses the literal, so the text is normalised. For example, 0x10 renders as
        // "16" and 1_000 renders as "1000".
        return integerLiteralExpr.asNumber().toString();
    }
}
