/*
 * Inverts Math.round by bounding the parameter to the half-open interval of reals that round to
 * the returned whole number. It then passes the return value and expression to
 * addRealEqualWithRange.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

import com.microsoft.z3.Context;
import com.microsoft.z3.RealExpr;

public class RoundInverseExpressionCreator extends IntRangeInverseExpressionCreator {
    public RoundInverseExpressionCreator(Value parameterValue, Value valueExpectedToBeReturned) {
        super(parameterValue, valueExpectedToBeReturned);
    }

    @Override
    double callRealMethod(double doubleValue) {
        return Math.round(doubleValue);
    }

    @Override
    void addInverseConstraint(
        Z3ContextManager z3ContextManager,
        RealExpr parameterExpression,
        RealExpr returnExpression,
        double valueReturned) {

        // Math.round takes the floor of x + 0.5, so a result of 2 gives [1.5, 2.5) and -2 gives
        // [-2.5, -1.5). The cast drops any fraction, so 2.7 is treated as 2.
        long val = (long) valueReturned;
        Context context = z3ContextManager.getContext();
        z3ContextManager.addConstraint(context.mkLt(parameterExpression, context.mkReal(String.valueOf(val + 0.5))));
        z3ContextManager.addConstraint(context.mkGe(parameterExpression, context.mkReal(String.valueOf(val - 0.5))));
        z3ContextManager.addRealEqualWithRange(valueReturned, returnExpression);
    }
}
