/*
 * Names an object creation as New followed by the evaluated names of its child nodes, with no
 * separators.
 */
package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.common.util.ExpressionHandlerUtil;

import com.github.javaparser.ast.expr.ObjectCreationExpr;

public class ObjectCreationExpressionHandler implements ExpressionHandler {
    private final ObjectCreationExpr objectCreation;

    public ObjectCreationExpressionHandler(final ObjectCreationExpr objectCreation) {
        this.objectCreation = objectCreation;
    }

    @Override
    public String getNamedExpression() {
        var name = new StringBuilder("New");
        // The children include the created type and the arguments, so new Foo(x) yields New, then
        // the type's name, then the argument's name.
        objectCreation.getChildNodes().forEach(n -> name.append(ExpressionHandlerUtil.evaluateNode(n)));
        return name.toString();
    }
}
