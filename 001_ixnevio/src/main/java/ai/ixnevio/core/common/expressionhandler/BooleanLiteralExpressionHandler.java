/*
 * Names a boolean literal by capitalizing its source text, so true becomes True. There is no
 * evaluation flag, so the name never carries a negation.
 */
package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.BooleanLiteralExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

@EqualsAndHashCode
@AllArgsConstructor
public class BooleanLiteralExpressionHandler implements ExpressionHandler {

    private final BooleanLiteralExpr booleanLiteralExpr;

    @Override
    public String getNamedExpression() {
        return StringUtils.capitalize(booleanLiteralExpr.toString());
    }

}
