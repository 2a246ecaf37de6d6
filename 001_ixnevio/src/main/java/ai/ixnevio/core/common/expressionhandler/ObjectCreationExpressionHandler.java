/*
 * Names an object creation as New followed by the fragment of each child node, in the order
 * JavaParser returns them.
 */
package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.common.util.ExpressionHandlerUtil;

import com.github.javaparser.ast.expr.ObjectCreationExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@AllArgsConstructor
@EqualsAndHashCode
public class ObjectCreationExpressionHandler implements ExpressionHandler {
    private final ObjectCreationExpr objectCreationExpr;

    @Override
    public String getNamedExpression() {
        StringBuilder expression = new StringBuilder("New");
        // Each child goes through ExpressionHandlerUtil.evaluateNode and is appended with no
        // separator, so the fragments run together into one name.
        objectCreationExpr.getChildNodes().forEach(node -> {
            expression.append(ExpressionHandlerUtil.evaluateNode(node));
        });
        return expression.toString();
    }
}
