/*
 * Names a lambda by its body alone and ignores its parameters. It walks the body's child nodes
 * recursively, in order, and joins three kinds of name: nested statements through recursion,
 * expressions through ExpressionHandlerFactory and types through TypeHandlerFactory.
 */
package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.common.types.TypeHandlerFactory;

import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.LambdaExpr;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.type.Type;

public class LambdaExpressionHandler implements ExpressionHandler {
    private final LambdaExpr lambda;

    public LambdaExpressionHandler(final LambdaExpr lambda) {
        this.lambda = lambda;
    }

    @Override
    public String getNamedExpression() {
        // JavaParser wraps an expression-bodied lambda in an ExpressionStmt, so the recursion
        // reaches that expression as the statement's child.
        return namedStatement(lambda.getBody());
    }

    private String namedStatement(final Statement statement) {
        var name = new StringBuilder();
        // Nodes of any other kind, such as plain names or comments, add nothing, so an empty block
        // body yields an empty string.
        statement.getChildNodes().forEach(n -> {
            if (n instanceof Statement stmt) {
                name.append(namedStatement(stmt));
            } else if (n instanceof Expression exp) {
                name.append(ExpressionHandlerFactory.createHandler(exp, true).getNamedExpression());
            } else if (n instanceof Type) {
                name.append(TypeHandlerFactory.create((Type) n).getNamedExpression());
            }
        });
        return name.toString();
    }
}
