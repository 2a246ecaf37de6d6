/*
 * Names a character literal from its source text, adding the prefix Not when the evaluation flag
 * is false.
 */
package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.CharLiteralExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

@EqualsAndHashCode
@AllArgsConstructor
public class CharLiteralExpressionHandler implements ExpressionHandler {

    private final CharLiteralExpr charLiteralExpr;
    private final boolean evaluationResult;

    @Override
    public String getNamedExpression() {
        // Every non-alphanumeric character, including both quotes, becomes an underscore, so 'a'
        // turns into _a_. Capitalize then leaves it unchanged because the first character is an
        // underscore.
        String expression = StringUtils.capitalize(charLiteralExpr.toString().replaceAll("[^a-zA-Z0-9]", "_"));
        if (evaluationResult) {
            return expression;
        }
        return "Not" + expression;
    }

}
