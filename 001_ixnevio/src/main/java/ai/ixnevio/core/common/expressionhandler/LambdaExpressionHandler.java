/*
 * Renders a lambda by flattening its body into one string. Only the body is walked, so the
 * parameters never appear.
 */
package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.common.types.TypeFactory;

import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.LambdaExpr;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.type.Type;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@AllArgsConstructor
public class LambdaExpressionHandler implements ExpressionHandler {

    private final LambdaExpr lambdaExpr;

    @Override
    public String getNamedExpression() {
        // getBody is always a Statement. An expression lambda such as x -> x.isEmpty() arrives
        // wrapped in an expression statement, so it takes the same recursive path as a block body.
        return getExpression(lambdaExpr.getBody());
    }

    /**
     * Depth-first walk that concatenates with no separators. Nested statements recurse,
     * expressions go back through the factory with positive sense, and types go through
     * TypeFactory. Any other child node kind contributes nothing.
     */
    private String getExpression(final Statement stmt) {
        StringBuilder expression = new StringBuilder();
        stmt.getChildNodes().forEach( node -> {
            if(node instanceof Statement statement){
                expression.append(getExpression(statement));
            } else if (node instanceof Expression expr){
                expression.append(ExpressionHandlerFactory.getExpressionHandler(expr, true).getNamedExpression());
            } else if(node instanceof Type type){
                expression.append(TypeFactory.getTypeHandler(type).getNamedExpression());
            }
        });
        return expression.toString();
    }
}
