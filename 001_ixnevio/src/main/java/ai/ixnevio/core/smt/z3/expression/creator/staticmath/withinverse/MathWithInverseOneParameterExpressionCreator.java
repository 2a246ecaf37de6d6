/*
 * Builds Z3 constraints for a single-argument double function whose inverse is computed in Java.
 * create either evaluates the function directly when the argument is filled, or it builds real
 * expressions and runs the range hook. The second check reads the return the model picked and lets
 * the subclass assert the matching parameter. The third check reads the model's parameter and pins
 * the return to the Java result.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;
import com.microsoft.z3.RealExpr;
import com.microsoft.z3.Sort;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class MathWithInverseOneParameterExpressionCreator implements MoreCheckExpressionCreator {

    /**
     * This is the function argument, and whether it is filled decides between direct evaluation
     * and solving.
     */
    private final Value parameterValue;

    /**
     * Receives the computed result as content when the argument is filled, and otherwise it
     * becomes the solver's return expression.
     */
    private final Value valueExpectedToBeReturned;

    protected MathWithInverseOneParameterExpressionCreator(Value parameterValue, Value valueExpectedToBeReturned) {
        this.parameterValue = parameterValue;
        this.valueExpectedToBeReturned = valueExpectedToBeReturned;
    }

    protected Value getValueExpectedToBeReturned() {
        return valueExpectedToBeReturned;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        // With a filled argument no Z3 expressions are made, which matches isNecessaryMoreCheck
        // returning false in that case.
        if (parameterValue.isFilled()) {
            adjustValuesWithFilled();
            return true;
        }

        RealExpr parameterExpression = z3ContextManager.createRealExpr(parameterValue);
        RealExpr returnExpression = z3ContextManager.createRealExprForReturn(valueExpectedToBeReturned);

        addRangeConstraints(z3ContextManager, parameterExpression, returnExpression);

        return true;
    }

    /**
     * By default this hook adds no constraint, and IntRangeInverseExpressionCreator overrides it
     * to force an integer return.
     */
    protected void addRangeConstraints(Z3ContextManager z3ContextManager, RealExpr parameterExpression, RealExpr returnExpression) {

    }

    private void adjustValuesWithFilled() {
        // The content is read as a Number. For example, a Log10 creator with a filled 100 stores
        // 2.0 as the expected return.
        valueExpectedToBeReturned.setContent(RegularContent.create(callRealMethod(((Number)parameterValue.getContentValue()).doubleValue())));
    }

    abstract double callRealMethod(double doubleValue);

    @Override
    public boolean isNecessaryMoreCheck() {
        return ! parameterValue.isFilled();
    }

    @Override
    public void addConstraintsForSecondCheck(Z3ContextManager z3ContextManager, Model model) {
        RealExpr parameterExpression = z3ContextManager.createRealExpr(parameterValue);
        RealExpr returnExpression = z3ContextManager.createRealExpr(valueExpectedToBeReturned);
        //The value of parameter will be handled in 3rd check.
        
        Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(returnExpression, true);
        // Model completion is on, so an unconstrained return still gets a value. Only a Double is
        // inverted, and any other result is logged and skipped.
        Object valueReturned = z3ContextManager.convertValue(model, valueEvaluatedExpression);
        if(valueReturned instanceof Double) {
            addInverseConstraint(z3ContextManager, parameterExpression, returnExpression, (Double) valueReturned);
        } else {
            log.debug("valueReturned is not an Double: {}", valueReturned);
        }
    }

    @Override
    public void addConstraintsForThirdCheck(Z3ContextManager z3ContextManager, Model model) {
        RealExpr parameterExpression = z3ContextManager.createRealExpr(parameterValue);
        RealExpr returnExpression = z3ContextManager.createRealExpr(valueExpectedToBeReturned);

        Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(parameterExpression, true);
        Object valueReturned = z3ContextManager.convertValue(model, valueEvaluatedExpression);
        if(valueReturned instanceof Double valueReturnedDouble) {
            double result = callRealMethod(valueReturnedDouble);
            //for Infinity check
            if (Double.isInfinite(result)) {
                log.debug("result is infinity");
                // Infinite results, such as log of 0 giving negative infinity, become plus or
                // minus Double.MAX_VALUE so the literal stays finite.
                result = result == Double.POSITIVE_INFINITY ? Double.MAX_VALUE : -Double.MAX_VALUE;
            } else if (Double.isNaN(result)) {
                // A NaN result, such as log of a negative number, returns before any constraint is
                // added.
                log.debug("result of callRealMethod with number: {} is NaN", valueReturnedDouble);
                return;
            }
            Context context = z3ContextManager.getContext();
            // The parameter is fixed to the model's value and the return to the function's result.
            // A parameter of 1000 for log10 pins the return near 3.0.
            z3ContextManager.addConstraint(context.mkEq(parameterExpression, context.mkReal(String.valueOf(valueReturnedDouble))));

            z3ContextManager.addRealEqualWithRange(result, returnExpression);
        } else {
            log.debug("valueReturned is not an Double: {}", valueReturned);
        }
    }
    
    abstract void addInverseConstraint(Z3ContextManager z3ContextManager, RealExpr parameterExpression, RealExpr returnExpression, double valueReturned);
}
