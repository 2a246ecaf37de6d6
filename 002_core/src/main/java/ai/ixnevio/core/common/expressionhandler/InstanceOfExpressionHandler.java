/*
 * Names an instanceof test by joining three parts: the operand's name, either InstanceOf or
 * NotInstanceOf, and the type's name from TypeHandlerFactory.
 */
package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.common.types.TypeHandlerFactory;

import com.github.javaparser.ast.expr.InstanceOfExpr;

public class InstanceOfExpressionHandler implements ExpressionHandler {
    private final InstanceOfExpr instanceOfExpr;
    private final boolean isInstanceOf;

    public InstanceOfExpressionHandler(final InstanceOfExpr instanceOfExpr, final boolean isInstanceOf) {
        this.instanceOfExpr = instanceOfExpr;
        this.isInstanceOf = isInstanceOf;
    }

    @Override
    public String getNamedExpression() {
        // The operand is always named with the positive flag, so only isInstanceOf controls
        // negation; an operand named Value tested against type String gives
        // ValueNotInstanceOfString when the flag is false.
        String expr = ExpressionHandlerFactory.createHandler(instanceOfExpr.getExpression(), true).getNamedExpression();
        String type = TypeHandlerFactory.create(instanceOfExpr.getType()).getNamedExpression();
        if (isInstanceOf) {
            return expr + "InstanceOf" + type;
        } else {
            return expr + "NotInstanceOf" + type;
        }
    }


}
