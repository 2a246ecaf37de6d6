/*
 * Models rounding down. The shared base makes the result integral, and for a proposed result n the
 * argument is confined to [n, n + 1).
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;

import com.microsoft.z3.Context;
import com.microsoft.z3.RealExpr;

public class FloorCreator extends IntegralConstraintCreator {

    public FloorCreator(Value argument, Value result) {
        super(argument, result);
    }

    @Override
    double evaluate(double number) {
        return Math.floor(number);
    }

    @Override
    void addConstraintsForValue(Z3Solver z3Solver, RealExpr argumentExpr, RealExpr resultExpr, double valueReturned) {
        // The result is integral, so the cast keeps it within the long range.
        long valueExpectedAsArgument = (long) valueReturned;
        Context ctx = z3Solver.getContext();
        // For result -2 the assertions admit arguments from -2 inclusive up to but excluding -1,
        // such as -1.5, all of which round down to -2.
        z3Solver.addAssertion(ctx.mkLt(argumentExpr, ctx.mkInt(valueExpectedAsArgument + 1)));
        z3Solver.addAssertion(ctx.mkGe(argumentExpr, ctx.mkInt(valueExpectedAsArgument)));
        z3Solver.assertRealApprox(valueReturned, resultExpr);
    }
}
