/*
 * Builds solver constraints that undo a Math.sin call. addRangeConstraints keeps the return inside
 * [-1, 1], and callRealMethod evaluates sine. addInverseConstraint ties the parameter to the
 * periodic solution set for the returned value.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.RealExpr;

import java.util.Random;

/**
 * Inverts Math.sin by fixing the parameter to the principal arcsine, or π minus it, plus an
 * integer multiple of 2π.
 */
public class SinInverseExpressionCreator extends MathWithInverseOneParameterExpressionCreator {
    /**
     * Supplies the random name suffix that gives each inverse call its own integer constant.
     */
    private final Random random = new Random();

    public SinInverseExpressionCreator(Value parameterValue, Value valueExpectedToBeReturned) {
        super(parameterValue, valueExpectedToBeReturned);
    }

    @Override
    protected void addRangeConstraints(Z3ContextManager z3ContextManager, RealExpr parameterExpression, RealExpr returnExpression) {
        Context context = z3ContextManager.getContext();
        z3ContextManager.addConstraint(context.mkLe(returnExpression, context.mkInt(1))); // sin(x) <= 1.0
        z3ContextManager.addConstraint(context.mkGe(returnExpression, context.mkInt(-1))); // -1.0 <= sin(x)
    }

    @Override
    double callRealMethod(double doubleValue) {
        return Math.sin(doubleValue);
    }

    @Override
    void addInverseConstraint(
        Z3ContextManager z3ContextManager,
        RealExpr parameterExpression,
        RealExpr returnExpression,
        double valueReturned) {

        // Math.asin yields a value in [-π/2, π/2], and NaN when the result lies outside [-1, 1].
        // For 0.5 it is about 0.5236, so the parameter becomes 0.5236 + 2πk or 2.6180 + 2πk.
        double asin = Math.asin(valueReturned);
        Context context = z3ContextManager.getContext();
        IntExpr multiplier = z3ContextManager.createZ3IntConst("multiplier" + random.nextInt());
        // One integer serves both branches, since the solver is free to pick k for whichever
        // branch holds. π and the arcsine enter as decimal strings of doubles, so the solutions
        // are close approximations rather than exact ones.
        z3ContextManager.addConstraint(context.mkOr(
                context.mkEq(parameterExpression,
                        context.mkAdd(context.mkReal(String.valueOf(asin)), context.mkMul(multiplier, context.mkReal(String.valueOf(Math.PI*2))))),
                context.mkEq(parameterExpression,
                        context.mkAdd(context.mkReal(String.valueOf(Math.PI - asin)), context.mkMul(multiplier, context.mkReal(String.valueOf(Math.PI*2)))))));
        z3ContextManager.addRealEqualWithRange(valueReturned, returnExpression);
    }
}
