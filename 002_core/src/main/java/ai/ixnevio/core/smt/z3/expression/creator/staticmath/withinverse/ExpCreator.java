/*
 * Models the exponential. Creation requires a positive result, and the second check pins the
 * argument to the natural logarithm of a proposed result, refusing results the function cannot
 * reach.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;

import com.microsoft.z3.Context;
import com.microsoft.z3.RealExpr;

public class ExpCreator extends RealFunctionCreator {

    public ExpCreator(Value argument, Value result) {
        super(argument, result);
    }

    @Override
    double evaluate(double number) {
        return Math.exp(number);
    }

    @Override
    protected void addConstraints(Z3Solver z3Solver, RealExpr argumentExpr, RealExpr resultExpr) {
        Context ctx = z3Solver.getContext();
        // This bound keeps models from proposing zero or negative results, whose logarithms have
        // no finite argument.
        z3Solver.addAssertion(ctx.mkGt(resultExpr, ctx.mkInt(0)));
    }

    @Override
    void addConstraintsForValue(Z3Solver z3Solver, RealExpr argumentExpr, RealExpr resultExpr, double valueReturned) {
        double valueExpectedAsArgument = Math.log(valueReturned);
        // A NaN logarithm marks results that exp cannot produce. Negative values give a NaN
        // logarithm and are rejected.
        if (Double.isNaN(valueExpectedAsArgument)) {
            // No possible argument to reach the returned value
            z3Solver.addContradiction(this.getValueExpectedToBeReturned());
        } else {
            Context ctx = z3Solver.getContext();
            // A proposed result of 1 pins the argument to ln(1) = 0.0, and a result of e pins it
            // to about 1.0.
            z3Solver.addAssertion(ctx.mkEq(argumentExpr, ctx.mkReal(String.valueOf(valueExpectedAsArgument))));
            z3Solver.assertRealApprox(valueReturned, resultExpr);
        }
    }
}
