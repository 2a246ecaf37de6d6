/*
 * Names a null literal by capitalizing its printed source form, so the literal null yields Null.
 */
package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.NullLiteralExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@EqualsAndHashCode
public class NullLiteralExpressionHandler implements ExpressionHandler {

    private final NullLiteralExpr nullLiteralExpr;

    @Override
    public String getNamedExpression() {
        // No outcome flag is held, so the true and false branches get the same fragment.
        return StringUtils.capitalize(nullLiteralExpr.toString());
    }

}
