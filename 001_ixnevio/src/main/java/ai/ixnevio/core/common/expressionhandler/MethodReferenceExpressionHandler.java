/*
 * Renders a method reference as its capitalised method name followed by the renderings of its
 * child nodes.
 */
package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.common.util.ExpressionHandlerUtil;

import com.github.javaparser.ast.expr.MethodReferenceExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

@EqualsAndHashCode
@AllArgsConstructor
public class MethodReferenceExpressionHandler implements ExpressionHandler {

    private final MethodReferenceExpr methodReferenceExpr;
    

    @Override
    public String getNamedExpression() {

        // The identifier is capitalised and placed first, ahead of the scope. For example,
        // String::valueOf starts with "ValueOf", and the scope's rendering is then appended after
        // it.
        StringBuilder expression = new StringBuilder(StringUtils.capitalize(methodReferenceExpr.getIdentifier()));
        methodReferenceExpr.getChildNodes().forEach( node -> {
            expression.append(ExpressionHandlerUtil.evaluateNode(node));
        });
        return expression.toString();
    }
}
