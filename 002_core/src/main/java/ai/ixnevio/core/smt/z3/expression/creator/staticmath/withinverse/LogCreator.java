/*
 * Models the natural logarithm. No bound is added at creation, and the second check pins the
 * argument to e raised to a proposed result.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;

import com.microsoft.z3.Context;
import com.microsoft.z3.RealExpr;

public class LogCreator extends RealFunctionCreator {

    public LogCreator(Value argument, Value result) {
        super(argument, result);
    }

    @Override
    double evaluate(double number) {
        return Math.log(number);
    }

    @Override
    void addConstraintsForValue(Z3Solver z3Solver, RealExpr argumentExpr, RealExpr resultExpr, double valueReturned) {
        // An exponential that overflows is replaced by the largest double, so a result of 800 pins
        // the argument to Double.MAX_VALUE. A result of 1 gives about 2.718.
        double valueExpectedAsArgument = Math.exp(valueReturned) == Double.POSITIVE_INFINITY ? Double.MAX_VALUE
                : Math.exp(valueReturned);
        Context ctx = z3Solver.getContext();
        z3Solver.addAssertion(ctx.mkEq(argumentExpr, ctx.mkReal(String.valueOf(valueExpectedAsArgument))));
        z3Solver.assertRealApprox(valueReturned, resultExpr);
    }
}
