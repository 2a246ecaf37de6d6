/*
 * Names a string literal by its content, made identifier-safe and prefixed with Not when the false
 * outcome is being named.
 */
package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.StringLiteralExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@EqualsAndHashCode
public class StringLiteralExpressionHandler implements ExpressionHandler {
    private final StringLiteralExpr stringLiteralExpr;
    private final boolean evaluationResult;

    @Override
    public String getNamedExpression() {
        // Every character outside ASCII letters and digits becomes an underscore before
        // capitalizing, so the literal "a-b c" yields A_b_c.
        String expression = StringUtils.capitalize(stringLiteralExpr.asString().replaceAll("[^a-zA-Z0-9]", "_"));
        if (evaluationResult)
            return expression;
        else
            return "Not" + expression;
    }
}
