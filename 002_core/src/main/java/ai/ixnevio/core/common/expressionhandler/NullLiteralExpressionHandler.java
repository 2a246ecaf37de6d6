/*
 * Names the null literal from its capitalized printed form.
 */
package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.NullLiteralExpr;

import org.apache.commons.lang3.StringUtils;

public class NullLiteralExpressionHandler implements ExpressionHandler {
    private final NullLiteralExpr nullLiteral;

    public NullLiteralExpressionHandler(NullLiteralExpr nullLiteral) {
        this.nullLiteral = nullLiteral;
    }

    @Override
    public String getNamedExpression() {
        // The literal prints as null, which becomes Null, because capitalize raises only the first
        // character.
        return StringUtils.capitalize(nullLiteral.toString());
    }
}
