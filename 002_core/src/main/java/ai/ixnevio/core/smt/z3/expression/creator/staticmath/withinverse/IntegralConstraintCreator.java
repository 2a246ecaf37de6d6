/*
 * Forces the result of the rounding functions to be whole, by asserting that it equals itself
 * after conversion to an integer and back.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;

import com.microsoft.z3.Context;
import com.microsoft.z3.RealExpr;

public abstract class IntegralConstraintCreator extends RealFunctionCreator {

    protected IntegralConstraintCreator(Value argument, Value result) {
        super(argument, result);
    }

    @Override
    protected void addConstraints(Z3Solver z3Solver, RealExpr argumentExpr, RealExpr resultExpr) {
        Context ctx = z3Solver.getContext();
        RealExpr quotient = ctx.mkInt2Real(ctx.mkReal2Int(ctx.mkDiv(resultExpr, ctx.mkReal(1))));
        // Result 2.5 converts to 2, leaving 0.5, so it is excluded. Result 3.0 leaves 0 and
        // passes.
        z3Solver.addAssertion(ctx.mkEq(ctx.mkSub(resultExpr, quotient), ctx.mkReal(0)));
    }
}
