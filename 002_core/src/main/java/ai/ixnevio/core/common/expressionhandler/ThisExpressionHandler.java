package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.ThisExpr;

import org.apache.commons.lang3.StringUtils;

/**
 * To represent named expressions of this statements
 */
public class ThisExpressionHandler implements ExpressionHandler {
    private final ThisExpr thisExpression;

    /**
     * Returns a new ThisExpressionHandler instance
     *
     * @param thisExpression This statement to be handled
     */
    public ThisExpressionHandler(ThisExpr thisExpression) {
        this.thisExpression = thisExpression;
    }

    @Override
    public String getNamedExpression() {
        return StringUtils.capitalize(thisExpression.toString());
    }
}
