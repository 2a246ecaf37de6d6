/*
 * Renders an instanceof test as operand, keyword and type joined with no separator. The type name
 * comes from TypeFactory.
 */
package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.common.types.TypeFactory;

import com.github.javaparser.ast.expr.InstanceOfExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@AllArgsConstructor
public class InstanceOfExpressionHandler implements ExpressionHandler {

    private final InstanceOfExpr instanceOfExpr;
    private final boolean evaluationResult;
    
    @Override
    public String getNamedExpression() {

        // The operand is rendered positively so the negation appears only in the keyword. For
        // example, "x" and "String" give "xInstanceOfString", or "xNotInstanceOfString" when the
        // result is false.
        final String expression = ExpressionHandlerFactory.getExpressionHandler(instanceOfExpr.getExpression(), true).getNamedExpression();
        final String type = TypeFactory.getTypeHandler(instanceOfExpr.getType()).getNamedExpression();
        if(evaluationResult){
            return expression + "InstanceOf" + type;
        } else{
            return expression + "NotInstanceOf" + type;
        }
        
    }
}
