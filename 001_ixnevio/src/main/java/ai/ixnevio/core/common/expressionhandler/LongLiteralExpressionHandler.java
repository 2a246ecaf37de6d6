/*
 * Renders a long literal exactly as written in the source.
 */
package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.LongLiteralExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@AllArgsConstructor
public class LongLiteralExpressionHandler implements ExpressionHandler {

    private final LongLiteralExpr longLiteralExpr;
    
     @Override
    public String getNamedExpression() {

        // getValue returns the raw token, suffix included. For example, 10L stays "10L", whereas
        // the int handler normalises its value.
        return longLiteralExpr.getValue();
    }
}
