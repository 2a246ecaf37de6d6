/*
 * Constrains a real input so that Math.round of it gives a model's result value, bounding the
 * input to a half-open interval around that whole number.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;

import com.microsoft.z3.Context;
import com.microsoft.z3.RealExpr;

public class RoundCreator extends IntegralConstraintCreator {
    public RoundCreator(final Value firstValue, final Value resultValue) {
        super(firstValue, resultValue);
    }

    @Override
    double evaluate(final double value) {
        return Math.round(value);
    }

    @Override
    void addConstraintsForValue(final Z3Solver z3Solver,
                                final RealExpr firstExpr,
                                final RealExpr resultExpr,
                                final double valueReturned) {
        final long longValue = (long) valueReturned;
        final Context context = z3Solver.getContext();
        // Math.round rounds halves upward, so the upper end is excluded and the lower end
        // included. For example, 2 gives 1.5 ≤ x < 2.5, and -2 gives -2.5 ≤ x < -1.5.
        z3Solver.addAssertion(context.mkLt(firstExpr, context.mkReal(String.valueOf(longValue + 0.5))));
        z3Solver.addAssertion(context.mkGe(firstExpr, context.mkReal(String.valueOf(longValue - 0.5))));
        z3Solver.assertRealApprox(valueReturned, resultExpr);
    }

}
