/*
 * Models the base-10 logarithm. No bound is added at creation, and the second check pins the
 * argument to ten raised to a proposed result.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;

import com.microsoft.z3.Context;
import com.microsoft.z3.RealExpr;

public class Log10Creator extends RealFunctionCreator {

    public Log10Creator(Value argument, Value result) {
        super(argument, result);
    }

    @Override
    double evaluate(double number) {
        return Math.log10(number);
    }

    @Override
    void addConstraintsForValue(Z3Solver z3Solver, RealExpr argumentExpr, RealExpr resultExpr, double valueReturned) {
        // A proposed result of 2 pins the argument to 100.0, and a result of -1 pins it to 0.1.
        double valueExpectedAsArgument = Math.pow(10, valueReturned);
        Context ctx = z3Solver.getContext();
        z3Solver.addAssertion(ctx.mkEq(argumentExpr, ctx.mkReal(String.valueOf(valueExpectedAsArgument))));
        z3Solver.assertRealApprox(valueReturned, resultExpr);
    }
}
