/*
 * Models Math.log10 for the solver. callRealMethod evaluates the function for filled or
 * model-chosen parameters, and addInverseConstraint, used in the base class's second check, pins
 * the parameter to 10 raised to the return value the model picked.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

import com.microsoft.z3.Context;
import com.microsoft.z3.RealExpr;

public class Log10ExpressionCreator extends MathWithInverseOneParameterExpressionCreator {

    public Log10ExpressionCreator(Value parameterValue, Value valueExpectedToBeReturned) {
        super(parameterValue, valueExpectedToBeReturned);
    }

    @Override
    double callRealMethod(double doubleValue) {
        return Math.log10(doubleValue);
    }

    @Override
    void addInverseConstraint(Z3ContextManager z3ContextManager, RealExpr parameterExpression, RealExpr returnExpression, double valueReturned) {
        // Math.pow overflows to infinity once the return passes about 308, and capping at
        // Double.MAX_VALUE keeps a finite decimal for mkReal. A return of 2 gives a parameter of
        // 100.0.
        double inverseValue = Math.min(Math.pow(10, valueReturned), Double.MAX_VALUE);

        Context context = z3ContextManager.getContext();
        z3ContextManager.addConstraint(context.mkEq(parameterExpression, context.mkReal(String.valueOf(inverseValue))));

        // The return stays tied to the model's value, so parameter and return agree in the next
        // solve.
        z3ContextManager.addRealEqualWithRange(valueReturned, returnExpression);
    }
}
