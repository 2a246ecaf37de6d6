/*
 * Forces the solver's return value of a one-argument math function to be a whole number. It does
 * this by overriding the range hook that the one-parameter base calls from create, after that base
 * has built the parameter and return expressions.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.RealExpr;
import com.microsoft.z3.RealSort;

public abstract class IntRangeInverseExpressionCreator extends MathWithInverseOneParameterExpressionCreator {

    protected IntRangeInverseExpressionCreator(Value parameterValue, Value valueExpectedToBeReturned) {
        super(parameterValue, valueExpectedToBeReturned);
    }

    @Override
    protected void addRangeConstraints(Z3ContextManager z3ContextManager, RealExpr parameterExpression, RealExpr returnExpression) {
        Context context = z3ContextManager.getContext();
        //returnExpression is int, so it needs constraint for int value only on Z3.
        ArithExpr<RealSort> divExpr = context.mkDiv(returnExpression, context.mkReal(1));
        // mkReal2Int rounds down, so subtracting it from the original leaves the fractional part.
        // A return of 2.5 gives 2 and a remainder of 0.5, which the zero constraint rejects, while
        // 3 leaves 0.
        IntExpr divIntExpr = context.mkReal2Int(divExpr);
        RealExpr realExpr = context.mkInt2Real(divIntExpr);
        ArithExpr<RealSort> remainderExpr = context.mkSub(returnExpression, realExpr);
        z3ContextManager.addConstraint(context.mkEq(remainderExpr, context.mkReal(0)));
    }
}
