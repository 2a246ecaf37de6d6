/*
 * Adds Z3 constraints that an index lies within an array length. The upper bound index < length is
 * asserted whenever either value is not filled. The lower bound index >= 0 is asserted only when
 * the index itself is unfilled. When both values are already filled, nothing is asserted and
 * create returns true.
 */
package ai.ixnevio.core.smt.z3.expression.creator.array;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class IndexBoundsCreator implements ExpressionCreator {

    private final Value index;
    private final Value length;

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        if (index.isFilled() && length.isFilled())
            return true;
        Expr indexExpr = solver.getArithExpr(index);
        Expr lengthExpr = solver.getArithExpr(length);

        Context ctx = solver.getContext();
        if (!index.isFilled())
            solver.addAssertion(ctx.mkGe(indexExpr, ctx.mkInt(0)));
        solver.addAssertion(ctx.mkLt(indexExpr, lengthExpr));
        return true;
    }
}
