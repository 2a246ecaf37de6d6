/*
 * Names a class literal such as Foo.class by handing only its type to the handler from
 * TypeFactory. The result is whatever that type handler returns.
 */
package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.common.types.TypeFactory;

import com.github.javaparser.ast.expr.ClassExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@AllArgsConstructor
public class ClassExpressionHandler implements ExpressionHandler {
    private final ClassExpr classExpr;

    @Override
    public String getNamedExpression() {
        return TypeFactory.getTypeHandler(classExpr.getType()).getNamedExpression();
    }

}
