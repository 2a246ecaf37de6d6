/*
 * Turns a JavaParser node into a naming string: expressions go to the handler from
 * ExpressionHandlerFactory, types to the handler from TypeFactory, and simple names are
 * capitalized. Any other node kind, or no match at all, yields an empty string.
 */
package ai.ixnevio.core.common.util;

import ai.ixnevio.core.common.expressionhandler.ExpressionHandlerFactory;
import ai.ixnevio.core.common.types.TypeFactory;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.type.Type;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

@UtilityClass
public final class ExpressionHandlerUtil {
    public static String evaluateNode(Node node) {
        if (node instanceof Expression expression) {
            return ExpressionHandlerFactory.getExpressionHandler(expression, true)
                    .getNamedExpression();
        } else if (node instanceof Type type) {
            return TypeFactory.getTypeHandler(type).getNamedExpression();
        } else if (node instanceof SimpleName simpleName) {
            return StringUtils.capitalize(simpleName.asString());
        }
        return StringUtils.EMPTY;
    }
}
