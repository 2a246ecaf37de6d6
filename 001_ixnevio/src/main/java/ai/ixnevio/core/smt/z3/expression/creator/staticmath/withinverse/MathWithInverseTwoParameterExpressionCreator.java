/*
 * Two-argument counterpart of the one-parameter base, with the same create, second-check and
 * third-check flow. Direct evaluation happens only when both arguments are filled. If either is
 * missing, both argument expressions and the return are created and handed to the range hook. The
 * second check passes the model's return to the subclass inverse, and the third pins both
 * arguments to their model values and the return to the Java result.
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
public abstract class MathWithInverseTwoParameterExpressionCreator implements MoreCheckExpressionCreator {
    
    /**
     * The arguments are passed in this order to callRealMethod; for pow that order is base, then
     * exponent.
     */
    private final Value parameterValue1;

    private final Value parameterValue2;

    /**
     * Gets the computed result as content when both arguments are filled.
     */
    private final Value valueExpectedToBeReturned;

    protected MathWithInverseTwoParameterExpressionCreator(Value parameterValue1, Value parameterValue2, Value valueExpectedToBeReturned) {
        this.parameterValue1 = parameterValue1;
        this.parameterValue2 = parameterValue2;
        this.valueExpectedToBeReturned = valueExpectedToBeReturned;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        // One filled argument is not enough, so a half-filled pair still goes through solving, and
        // a subclass can use the filled side in its constraints.
        if (parameterValue1.isFilled() && parameterValue2.isFilled()) {
            adjustValuesWithFilled();
            return true;
        }

        RealExpr parameterExpression1 = z3ContextManager.createRealExpr(parameterValue1);
        RealExpr parameterExpression2 = z3ContextManager.createRealExpr(parameterValue2);
        RealExpr returnExpression = z3ContextManager.createRealExprForReturn(valueExpectedToBeReturned);

        addRangeConstraints(z3ContextManager, parameterExpression1, parameterExpression2, returnExpression);

        return true;
    }

    protected void addRangeConstraints(Z3ContextManager z3ContextManager, RealExpr parameterExpression1, RealExpr parameterExpression2, RealExpr returnExpression) {

    }

    private void adjustValuesWithFilled() {
        // The contents are read as Numbers, so filled values 2 and 3 for pow store 8.0.
        double doubleValue1 = ((Number)parameterValue1.getContentValue()).doubleValue();
        double doubleValue2 = ((Number)parameterValue2.getContentValue()).doubleValue();
        valueExpectedToBeReturned.setContent(RegularContent.create(callRealMethod(doubleValue1, doubleValue2)));
    }

    abstract double callRealMethod(double doubleValue1, double doubleValue2);

    @Override
    public boolean isNecessaryMoreCheck() {
        // This is the exact negation of the direct-evaluation condition in create.
        return !parameterValue1.isFilled() || !parameterValue2.isFilled();
    }

    @Override
    public void addConstraintsForSecondCheck(Z3ContextManager z3ContextManager, Model model) {
        RealExpr parameterExpression1 = z3ContextManager.createRealExpr(parameterValue1);
        RealExpr parameterExpression2 = z3ContextManager.createRealExpr(parameterValue2);
        RealExpr returnExpression = z3ContextManager.createRealExpr(valueExpectedToBeReturned);
        //The value of parameter will be handled in 3rd check.
        
        Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(returnExpression, true);
        // The return is evaluated with completion. Only a Double reaches the subclass inverse, and
        // other results are logged and ignored.
        Object valueReturned = z3ContextManager.convertValue(model, valueEvaluatedExpression);
        if(valueReturned instanceof Double) {
            addInverseConstraint(z3ContextManager, parameterExpression1, parameterExpression2, returnExpression, (Double) valueReturned);
        } else {
            log.debug("valueReturned is not an Double: {}", valueReturned);
        }
    }

    @Override
    public void addConstraintsForThirdCheck(Z3ContextManager z3ContextManager, Model model) {
        RealExpr parameterExpression1 = z3ContextManager.createRealExpr(parameterValue1);
        RealExpr parameterExpression2 = z3ContextManager.createRealExpr(parameterValue2);
        RealExpr returnExpression = z3ContextManager.createRealExpr(valueExpectedToBeReturned);

        Expr<? extends Sort> valueEvaluatedExpression1 = model.evaluate(parameterExpression1, true);
        Expr<? extends Sort> valueEvaluatedExpression2 = model.evaluate(parameterExpression2, true);
        Object valueReturned1 = z3ContextManager.convertValue(model, valueEvaluatedExpression1);
        Object valueReturned2 = z3ContextManager.convertValue(model, valueEvaluatedExpression2);
        // Both arguments must convert to Double, and if either does not, nothing is added.
        if(valueReturned1 instanceof Double valueReturned1Double && valueReturned2 instanceof Double valueReturned2Double) {
            double result = callRealMethod(valueReturned1Double, valueReturned2Double);
            Context context = z3ContextManager.getContext();
            // Each argument is fixed to its model value and the return to callRealMethod's result.
            // Model values 2 and 0.5 for pow pin the return near 1.414.
            z3ContextManager.addConstraint(context.mkEq(parameterExpression1, context.mkReal(String.valueOf(valueReturned1Double))));
            z3ContextManager.addConstraint(context.mkEq(parameterExpression2, context.mkReal(String.valueOf(valueReturned2Double))));

            z3ContextManager.addRealEqualWithRange(result, returnExpression);
        } else {
            log.debug("valueReturned1 {} or valueReturned2 are not Double: {}", valueReturned1, valueReturned2);
        }
    }

    /**
     * Implementations receive all three expressions plus the model's return value and add
     * constraints that reproduce it.
     */
    abstract void addInverseConstraint(Z3ContextManager z3ContextManager, RealExpr parameterExpression1, RealExpr parameterExpression2, RealExpr returnExpression, double valueReturned);
}
