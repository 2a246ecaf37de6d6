/*
 * Models the arc sine. Creation bounds the result to [-π/2, π/2], and the second check inverts a
 * proposed result by pinning the argument to its sine.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;

import com.microsoft.z3.Context;
import com.microsoft.z3.RealExpr;

public class AsinCreator extends RealFunctionCreator {

    public AsinCreator(Value argument, Value result) {
        super(argument, result);
    }

    @Override
    double evaluate(double number) {
        return Math.asin(number);
    }

    @Override
    protected void addConstraints(Z3Solver z3Solver, RealExpr argumentExpr, RealExpr resultExpr) {
        Context ctx = z3Solver.getContext();
        // Both bounds come from doubles written as decimal strings, so they are rationals matching
        // the double values of ±π/2.
        z3Solver.addAssertion(ctx.mkGe(resultExpr, ctx.mkReal(String.valueOf(-Math.PI / 2))));
        z3Solver.addAssertion(ctx.mkLe(resultExpr, ctx.mkReal(String.valueOf(Math.PI / 2))));
    }

    @Override
    void addConstraintsForValue(Z3Solver z3Solver, RealExpr argumentExpr, RealExpr resultExpr, double valueReturned) {
        // A proposed result of 0.5 gives the argument sin(0.5) ≈ 0.479. This is asserted as an
        // exact real equality before the result goes to assertRealApprox.
        double valueExpectedAsArgument = Math.sin(valueReturned);
        Context ctx = z3Solver.getContext();
        z3Solver.addAssertion(ctx.mkEq(argumentExpr, ctx.mkReal(String.valueOf(valueExpectedAsArgument))));
        z3Solver.assertRealApprox(valueReturned, resultExpr);
    }
}
