/*
 * Models rounding up. The shared base makes the result integral, and for a proposed result n the
 * argument is confined to the interval (n - 1, n].
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;

import com.microsoft.z3.Context;
import com.microsoft.z3.RealExpr;

public class CeilCreator extends IntegralConstraintCreator {

    public CeilCreator(Value argument, Value result) {
        super(argument, result);
    }

    @Override
    double evaluate(double number) {
        return Math.ceil(number);
    }

    @Override
    void addConstraintsForValue(Z3Solver z3Solver, RealExpr argumentExpr, RealExpr resultExpr, double valueReturned) {
        // The result is integral, so the cast keeps its value within the long range.
        long valueExpectedAsArgument = (long) valueReturned;
        Context ctx = z3Solver.getContext();
        // For result 3 these two assertions allow arguments above 2 up to and including 3, such as
        // 2.01 or 3, which are the values whose ceiling is 3.
        z3Solver.addAssertion(ctx.mkLe(argumentExpr, ctx.mkInt(valueExpectedAsArgument)));
        z3Solver.addAssertion(ctx.mkGt(argumentExpr, ctx.mkInt(valueExpectedAsArgument - 1)));
        z3Solver.assertRealApprox(valueReturned, resultExpr);
    }
}
