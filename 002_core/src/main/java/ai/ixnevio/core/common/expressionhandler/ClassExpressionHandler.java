package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.common.types.TypeHandlerFactory;

import com.github.javaparser.ast.expr.ClassExpr;

/**
 * To represent named expressions of class statements
 */
public class ClassExpressionHandler implements ExpressionHandler {
    private final ClassExpr classExpression;

    /**
     * Returns a new ClassExpressionHandler instance
     *
     * @param classExpression Class statement to be handled
     */
    public ClassExpressionHandler(ClassExpr classExpression) {
        this.classExpression = classExpression;
    }

    @Override
    public String getNamedExpression() {
        return TypeHandlerFactory.create(this.classExpression.getType()).getNamedExpression();
    }
}
