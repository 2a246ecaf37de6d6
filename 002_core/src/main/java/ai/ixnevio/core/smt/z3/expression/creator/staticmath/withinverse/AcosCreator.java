/*
 * Models the arc cosine. At creation the result is bounded to the function's range, and once a
 * model proposes a result, the argument is pinned to its cosine.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;

import com.microsoft.z3.Context;
import com.microsoft.z3.RealExpr;

public class AcosCreator extends RealFunctionCreator {

    public AcosCreator(Value argument, Value result) {
        super(argument, result);
    }

    @Override
    double evaluate(double number) {
        return Math.acos(number);
    }

    @Override
    protected void addConstraints(Z3Solver z3Solver, RealExpr argumentExpr, RealExpr resultExpr) {
        Context ctx = z3Solver.getContext();
        z3Solver.addAssertion(ctx.mkGe(resultExpr, ctx.mkReal(0)));
        // π enters as the decimal string of its double, so the upper bound is that double's value,
        // not π itself.
        z3Solver.addAssertion(ctx.mkLe(resultExpr, ctx.mkReal(String.valueOf(Math.PI))));
    }

    @Override
    void addConstraintsForValue(Z3Solver z3Solver, RealExpr argumentExpr, RealExpr resultExpr, double valueReturned) {
        // For a proposed result of 0 the argument becomes cos(0) = 1.0, and assertRealApprox is
        // then called with 0 and the result expression.
        double valueExpectedAsArgument = Math.cos(valueReturned);
        Context ctx = z3Solver.getContext();
        z3Solver.addAssertion(ctx.mkEq(argumentExpr, ctx.mkReal(String.valueOf(valueExpectedAsArgument))));
        z3Solver.assertRealApprox(valueReturned, resultExpr);
    }
}
