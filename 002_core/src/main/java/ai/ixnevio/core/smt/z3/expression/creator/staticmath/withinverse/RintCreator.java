/*
 * Constrains a real input and a result so that the result behaves as Math.rint of the input. A
 * model's result value is used to bound the input to the interval that rounds to it, and the
 * result is then held near that value.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.ExpressionException;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.RealExpr;

public class RintCreator extends IntegralConstraintCreator {
    public RintCreator(final Value firstValue, final Value resultValue) {
        super(firstValue, resultValue);
    }

    @Override
    double evaluate(final double value) {
        return Math.rint(value);
    }

    @Override
    void addConstraintsForValue(final Z3Solver z3Solver,
                                final RealExpr firstExpr,
                                final RealExpr resultExpr,
                                final double valueReturned) {
        // rint always yields a whole number, so a fractional model result cannot be inverted and
        // throws ExpressionException.
        if (valueReturned % 1.0 != 0.0) {
            throw new ExpressionException("valueReturned should be a whole number for rint function, valueReturned: " + valueReturned);
        }
        BoolExpr rintExpression;
        final Context context = z3Solver.getContext();
        if (valueReturned % 2.0 == 0.0) {
            // even result: ties round to it, so valueReturned - 0.5 <= x <= valueReturned + 0.5
            rintExpression = context.mkAnd(context.mkGe(firstExpr, context.mkReal(String.valueOf(valueReturned - 0.5))),
                context.mkLe(firstExpr, context.mkReal(String.valueOf(valueReturned + 0.5))));
        } else {
            // For an odd result, both ends of the interval round to the neighboring even numbers,
            // so the bounds are strict; for example, 3 gives 2.5 < x < 3.5. A negative odd result
            // such as -3 has remainder -1.0 and also lands here.
            rintExpression = context.mkAnd(context.mkGt(firstExpr, context.mkReal(String.valueOf(valueReturned - 0.5))),
                context.mkLt(firstExpr, context.mkReal(String.valueOf(valueReturned + 0.5))));

        }
        z3Solver.addAssertion(rintExpression);
        z3Solver.assertRealApprox(valueReturned, resultExpr);
    }
}
