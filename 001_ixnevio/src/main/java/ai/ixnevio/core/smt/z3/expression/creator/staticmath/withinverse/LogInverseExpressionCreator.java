/*
 * Models the natural logarithm Math.log for the solver. The forward function serves filled and
 * third-check cases, and the inverse sets the parameter to e raised to the return value the model
 * chose in the second check.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

import com.microsoft.z3.Context;
import com.microsoft.z3.RealExpr;

public class LogInverseExpressionCreator extends MathWithInverseOneParameterExpressionCreator {

    public LogInverseExpressionCreator(Value parameterValue, Value valueExpectedToBeReturned) {
        super(parameterValue, valueExpectedToBeReturned);
    }

    @Override
    double callRealMethod(double doubleValue) {
        return Math.log(doubleValue);
    }

    @Override
    void addInverseConstraint(Z3ContextManager z3ContextManager, RealExpr parameterExpression, RealExpr returnExpression, double valueReturned) {
        // Math.exp overflows to infinity above roughly 709.78, and that result is replaced by
        // Double.MAX_VALUE so the real literal stays finite. A return of 0 yields a parameter of
        // 1.0.
        double exp = Math.exp(valueReturned) == Double.POSITIVE_INFINITY ? Double.MAX_VALUE : Math.exp(valueReturned);

        Context context = z3ContextManager.getContext();
        z3ContextManager.addConstraint(context.mkEq(parameterExpression, context.mkReal(String.valueOf(exp))));

        z3ContextManager.addRealEqualWithRange(valueReturned, returnExpression);
    }
}
