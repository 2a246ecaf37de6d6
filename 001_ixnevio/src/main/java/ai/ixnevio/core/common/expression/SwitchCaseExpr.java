package ai.ixnevio.core.common.expression;

import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.SwitchExpr;
import com.github.javaparser.ast.visitor.GenericVisitor;
import com.github.javaparser.ast.visitor.VoidVisitor;

/**
 * To represent case expression in switch statements
 */
public class SwitchCaseExpr extends Expression {
    final SwitchExpr switchExpression;
    final Expression expression;

    /**
     * Constructs a new SwitchCaseExpr with the given switch expression and case expression.
     *
     * @param switchExpression the switch expression
     * @param expression       the case expression
     */
    public SwitchCaseExpr(SwitchExpr switchExpression, Expression expression) {
        this.switchExpression = switchExpression;
        this.expression = expression;
    }

    public <R, A> R accept(GenericVisitor<R, A> visitor, A arg) {
        return null;
    }

    public <A> void accept(VoidVisitor<A> visitor, A arg) {
    }

    /**
     * Gets the switch expression represented by this SwitchCaseExpr.
     * @return the switch expression
     */
    public SwitchExpr getSwitchExpr() {
        return switchExpression;
    }
    /**
     * Gets the case label represented by this SwitchCaseExpr (null for the default branch).
     * @return the case expression
     */
    public Expression getLabel() {
        return expression;
    }
}
