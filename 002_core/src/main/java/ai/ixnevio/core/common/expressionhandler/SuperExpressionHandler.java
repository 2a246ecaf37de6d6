/*
 * Names a super expression from its capitalized printed form.
 */
package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.SuperExpr;

import org.apache.commons.lang3.StringUtils;

public class SuperExpressionHandler implements ExpressionHandler {
    private final SuperExpr superExpr;

    public SuperExpressionHandler(final SuperExpr superExpr) {
        this.superExpr = superExpr;
    }

    @Override
    public String getNamedExpression() {
        // A plain super gives Super; a qualified form keeps its qualifier and dot, and only the
        // first character is capitalized.
        var result = superExpr.toString();
        return StringUtils.capitalize(result);
    }
}
