package ai.ixnevio.core.common.expressionhandler;

/**
 * To represent named expressions of statements
 */
public class DefaultBranchExpressionHandler implements ExpressionHandler {
    @Override
    public String getNamedExpression() {
        return "DefaultBranch";
    }
}
