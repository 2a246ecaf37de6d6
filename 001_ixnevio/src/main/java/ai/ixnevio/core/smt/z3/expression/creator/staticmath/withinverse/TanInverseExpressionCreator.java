/*
 * Builds solver constraints that undo a Math.tan call. callRealMethod evaluates tangent, and
 * addInverseConstraint pins the parameter to the arctangent shifted by an integer multiple of π.
 * It then passes the return value and expression to addRealEqualWithRange.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.RealExpr;

import java.util.Random;

/**
 * Inverts Math.tan by fixing the parameter to the principal arctangent plus an integer multiple of
 * PI, the period of tan.
 */
public class TanInverseExpressionCreator extends MathWithInverseOneParameterExpressionCreator {
    private final Random random = new Random();

    public TanInverseExpressionCreator(Value parameterValue, Value valueExpectedToBeReturned) {
        super(parameterValue, valueExpectedToBeReturned);
    }

    @Override
    double callRealMethod(double doubleValue) {
        return Math.tan(doubleValue);
    }

    @Override
    void addInverseConstraint(
        Z3ContextManager z3ContextManager,
        RealExpr parameterExpression,
        RealExpr returnExpression,
        double valueReturned) {

        // For a result of 1 the arctangent is about 0.7854, so the parameter must equal 0.7854 +
        // kπ for some integer k. The randomly suffixed name keeps this k apart from those of other
        // calls.
        double atan = Math.atan(valueReturned);
        Context context = z3ContextManager.getContext();
        IntExpr multiplier = z3ContextManager.createZ3IntConst("multiplier" + random.nextInt());
        z3ContextManager.addConstraint(context.mkEq(parameterExpression,
                context.mkAdd(context.mkReal(String.valueOf(atan)), context.mkMul(multiplier, context.mkReal(String.valueOf(Math.PI))))));
        z3ContextManager.addRealEqualWithRange(valueReturned, returnExpression);
    }
}
