/*
 * Names a type expression, such as the type before :: in a method reference, by returning
 * unchanged the fragment that TypeFactory's handler gives for its type.
 */
package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.common.types.TypeFactory;

import com.github.javaparser.ast.expr.TypeExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@AllArgsConstructor
@EqualsAndHashCode
public class TypeExpressionHandler implements ExpressionHandler{

    private final TypeExpr typeExpr;
    @Override
    public String getNamedExpression() {
        return TypeFactory.getTypeHandler(typeExpr.getType()).getNamedExpression();
    }


}
