package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.common.constants.NamingConstants;

import com.github.javaparser.ast.expr.CharLiteralExpr;

import org.apache.commons.lang3.StringUtils;

/**
 * To represent named expressions of char labels
 */
public class CharLiteralExpressionHandler implements ExpressionHandler {
    private final CharLiteralExpr charLiteral;
    private final boolean positive;

    /**
     * Returns a new CharLiteralExpressionHandler instance
     *
     * @param charLiteral char statement to be handled
     * @param positive    Flag to identify if an expression is true or false
     */
    public CharLiteralExpressionHandler(CharLiteralExpr charLiteral, boolean positive) {
        this.charLiteral = charLiteral;
        this.positive = positive;
    }

    @Override
    public String getNamedExpression() {
        String name = StringUtils.capitalize(this.charLiteral.toString().replaceAll(NamingConstants.REGEX_NON_ALPHANUMERIC, NamingConstants.UNDERSCORE));
        if (positive) {
            return name;
        }
        return NamingConstants.NOT + name;
    }
}
