/*
 * Names a string literal by its content, with non-alphanumeric characters replaced and the result
 * capitalized. The name is prefixed with Not when the flag is negative.
 */
package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.StringLiteralExpr;

import org.apache.commons.lang3.StringUtils;

public class StringLiteralExpressionHandler implements ExpressionHandler {
    private final StringLiteralExpr stringLiteral;
    private final boolean positive;

    public StringLiteralExpressionHandler(final StringLiteralExpr stringLiteralExpr, final boolean positive) {
        this.stringLiteral = stringLiteralExpr;
        this.positive = positive;
    }

    @Override
    public String getNamedExpression() {
        // Every character outside ASCII letters and digits becomes one underscore, so a-b c
        // becomes A_b_c; an empty literal yields an empty name, or just Not.
        var parsedString = StringUtils.capitalize(stringLiteral.asString().replaceAll("[^a-zA-Z0-9]", "_"));
        if (positive) {
            return parsedString;
        } else {
            return "Not" + parsedString;
        }
    }
}
