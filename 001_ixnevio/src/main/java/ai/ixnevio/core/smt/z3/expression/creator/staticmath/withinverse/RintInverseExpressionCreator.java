/*
 * Inverts Math.rint for the solver. Given the whole number the call returned, it bounds the
 * parameter to the interval that rounds to it. The ends are closed or open depending on parity,
 * because rint sends exact halves to the even neighbour. The parameter bound is added first, and
 * then the return value and expression go to addRealEqualWithRange.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.ExpressionNotSupportedException;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.RealExpr;

public class RintInverseExpressionCreator extends IntRangeInverseExpressionCreator {
    public RintInverseExpressionCreator(Value parameterValue, Value valueExpectedToBeReturned) {
        super(parameterValue, valueExpectedToBeReturned);
    }

    @Override
    double callRealMethod(double doubleValue) {
        return Math.rint(doubleValue);
    }

    @Override
    void addInverseConstraint(
        Z3ContextManager z3ContextManager,
        RealExpr parameterExpression,
        RealExpr returnExpression,
        double valueReturned) {

        // Only a whole number can come from rint. NaN and infinity also throw, because their
        // remainder is NaN.
        if (valueReturned % 1 != 0) {
            throw new ExpressionNotSupportedException("valueReturned should be a whole number for rint function, valueReturned: " + valueReturned);
        }

        // if value is even
        BoolExpr constraint;
        Context context = z3ContextManager.getContext();
        // For an even result such as 2, both 1.5 and 2.5 rint to 2, so the ends are included. For
        // an odd result such as 3, 2.5 goes to 2 and 3.5 goes to 4, so the ends are excluded. A
        // negative odd value gives a remainder of -1 and also takes the open branch.
        if (valueReturned % 2 == 0) {
            constraint = context.mkAnd(
                    context.mkGe(parameterExpression, context.mkReal(String.valueOf(valueReturned - 0.5))),
                    context.mkLe(parameterExpression, context.mkReal(String.valueOf(valueReturned + 0.5))));
        } else {
            constraint = context.mkAnd(
                    context.mkGt(parameterExpression, context.mkReal(String.valueOf(valueReturned - 0.5))),
                    context.mkLt(parameterExpression, context.mkReal(String.valueOf(valueReturned + 0.5))));
        }
        z3ContextManager.addConstraint(constraint);
        z3ContextManager.addRealEqualWithRange(valueReturned, returnExpression);
    }
}
