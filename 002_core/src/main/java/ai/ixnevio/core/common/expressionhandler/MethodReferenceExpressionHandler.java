/*
 * Names a method reference: its identifier is capitalized and followed by the evaluated names of
 * its child nodes, in order.
 */
package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.common.util.ExpressionHandlerUtil;

import com.github.javaparser.ast.expr.MethodReferenceExpr;

import org.apache.commons.lang3.StringUtils;

public class MethodReferenceExpressionHandler implements ExpressionHandler {
    private final MethodReferenceExpr methodReference;

    public MethodReferenceExpressionHandler(final MethodReferenceExpr methodReference) {
        this.methodReference = methodReference;
    }

    @Override
    public String getNamedExpression() {
        var name = new StringBuilder(StringUtils.capitalize(methodReference.getIdentifier()));
        // The child nodes include the scope, so a reference with identifier trim yields Trim
        // followed by the scope's evaluated name.
        methodReference.getChildNodes().forEach(n -> name.append(ExpressionHandlerUtil.evaluateNode(n)));
        return name.toString();
    }
}
