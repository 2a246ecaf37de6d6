package ai.ixnevio.core.common.expression;

import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.stmt.CatchClause;
import com.github.javaparser.ast.visitor.GenericVisitor;
import com.github.javaparser.ast.visitor.VoidVisitor;

/**
 * To represent catch expressions in conditional statements
 */
public class TryCatchExpr extends Expression {
    private final CatchClause catchClause;

    /**
     * Constructs a new TryCatchExpr with the given catch clause.
     *
     * @param catchClause the catch clause
     */
    public TryCatchExpr(CatchClause catchClause) {
        this.catchClause = catchClause;
    }

    public <R, A> R accept(GenericVisitor<R, A> visitor, A arg) {
        return null;
    }

    public <A> void accept(VoidVisitor<A> visitor, A arg) {
    }

    /**
     * Get's the catch clause stored by this expression
     * @return The catch clause
     */
    public CatchClause getCatchClause() {
        return catchClause;
    }
}
