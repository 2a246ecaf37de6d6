/*
 * Names an assignment by naming its target and its value through ExpressionHandlerFactory, then
 * joining them around the word for the operator.
 */
package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.enums.ExpressionOperatorResult;

import com.github.javaparser.ast.expr.AssignExpr;

/**
 * To represent named expressions of assign statements
 */
public class AssignExpressionHandler implements ExpressionHandler {

    private final AssignExpr assignExpression;

    /**
     * Returns a new AssignExpressionHandler instance
     *
     * @param assignExpression Assign expression to be handled
     */
    public AssignExpressionHandler(AssignExpr assignExpression) {
        this.assignExpression = assignExpression;
    }

    @Override
    public String getNamedExpression() {
        String left = ExpressionHandlerFactory.createHandler(this.assignExpression.getTarget(), true).getNamedExpression();
        String right = ExpressionHandlerFactory.createHandler(this.assignExpression.getValue(), true).getNamedExpression();
        // The flag is always true, so an assignment gets the same name whichever branch is
        // described. The operator text is JavaParser's source form, such as "=" or "+=".
        String operator = ExpressionOperatorResult.getOperatorValue(this.assignExpression.getOperator().asString(), true);
        return left + operator + right;
    }
}
