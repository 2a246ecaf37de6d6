/*
 * Models the arc tangent. Creation bounds the result to [-π/2, π/2], and the second check pins the
 * argument to the tangent of a proposed result.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;

import com.microsoft.z3.Context;
import com.microsoft.z3.RealExpr;

public class AtanCreator extends RealFunctionCreator {

    public AtanCreator(Value argument, Value result) {
        super(argument, result);
    }

    @Override
    double evaluate(double number) {
        return Math.atan(number);
    }

    @Override
    protected void addConstraints(Z3Solver z3Solver, RealExpr argumentExpr, RealExpr resultExpr) {
        Context ctx = z3Solver.getContext();
        // Only the result is bounded here. The argument stays unconstrained because arc tangent
        // accepts every real.
        z3Solver.addAssertion(ctx.mkGe(resultExpr, ctx.mkReal(String.valueOf(-Math.PI / 2))));
        z3Solver.addAssertion(ctx.mkLe(resultExpr, ctx.mkReal(String.valueOf(Math.PI / 2))));
    }

    @Override
    void addConstraintsForValue(Z3Solver z3Solver, RealExpr argumentExpr, RealExpr resultExpr, double valueReturned) {
        // Results near the bounds give very large tangents: a proposed result of 1.5 pins the
        // argument to about 14.1, while 0 pins it to 0.0.
        double valueExpectedAsArgument = Math.tan(valueReturned);
        Context ctx = z3Solver.getContext();
        z3Solver.addAssertion(ctx.mkEq(argumentExpr, ctx.mkReal(String.valueOf(valueExpectedAsArgument))));
        z3Solver.assertRealApprox(valueReturned, resultExpr);
    }
}
