package ai.ixnevio.core.common.expression;

import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.visitor.GenericVisitor;
import com.github.javaparser.ast.visitor.VoidVisitor;

/**
 * To represent forEach expression in conditional statements
 */
public class ForEachExpr extends Expression {
    private final VariableDeclarationExpr variable;
    private final Expression iterable;

    public <R, A> R accept(GenericVisitor<R, A> visitor, A arg) {
        return null;
    }

    public <A> void accept(VoidVisitor<A> visitor, A arg) {
    }

    /**
     * Constructs a new ForEachExpr with the given variable and iterable.
     *
     * @param variable the variable declaration expression
     * @param iterable the iterable expression
     */
    public ForEachExpr(VariableDeclarationExpr variable, Expression iterable) {
        this.variable = variable;
        this.iterable = iterable;
    }

    /**
     * Gets the variable declaration expression of the forEach loop.
     *
     * @return the variable declaration expression
     */
    public VariableDeclarationExpr getVariable() {
        return variable;
    }

    /**
     * Gets the iterable expression of the forEach loop.
     *
     * @return the iterable expression
     */
    public Expression getIterable() {
        return iterable;
    }
}
