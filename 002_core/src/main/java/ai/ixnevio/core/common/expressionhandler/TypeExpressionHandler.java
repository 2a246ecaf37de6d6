package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.common.types.TypeHandlerFactory;

import com.github.javaparser.ast.expr.TypeExpr;

/**
 * To represent named expressions of type expressions
 */
public class TypeExpressionHandler implements ExpressionHandler {
    private final TypeExpr typeExpression;

    /**
     * Returns a new TypeExpressionHandler instance
     *
     * @param typeExpression type expression to be handled
     */
    public TypeExpressionHandler(TypeExpr typeExpression) {
        this.typeExpression = typeExpression;
    }

    @Override
    public String getNamedExpression() {
        return TypeHandlerFactory.create(this.typeExpression.getType()).getNamedExpression();
    }
}
