/*
 * Base for one-argument real functions. When the argument is already concrete, create computes the
 * result directly with the subclass's evaluate. Otherwise it only registers solver expressions
 * plus any range bounds from the subclass, and isNecessaryMoreCheck asks for the extra checks. The
 * second check reads the result from a model and lets the subclass invert it into an argument. The
 * third reads the argument from a model and evaluates the function forward. Both checks tie the
 * two expressions to concrete numbers rather than to a symbolic formula.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;

import com.microsoft.z3.Context;
import com.microsoft.z3.Model;
import com.microsoft.z3.RealExpr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RealFunctionCreator implements MoreCheckExpressionCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(RealFunctionCreator.class);

    private final Value argument;
    private final Value result;

    protected RealFunctionCreator(Value argument, Value result) {
        this.argument = argument;
        this.result = result;
    }

    /**
     * Lets subclasses name the result value when they record a contradiction.
     */
    protected Value getValueExpectedToBeReturned() {
        return this.result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        if (this.argument.isFilled()) {
            this.storeResult();
        } else {
            RealExpr argumentExpr = z3Solver.getRealExpr(this.argument);
            RealExpr resultExpr = z3Solver.createRealExpr(this.result);

            this.addConstraints(z3Solver, argumentExpr, resultExpr);
        }
        return true;
    }

    /**
     * The default adds nothing. Subclasses override it to bound the result.
     */
    protected void addConstraints(Z3Solver z3Solver, RealExpr argumentExpr, RealExpr resultExpr) {
    }

    private void storeResult() {
        // The content must be a Number, or the cast throws. For AcosCreator, an argument of 0.5
        // stores about 1.047.
        this.result.setContent(RegularContent.create(evaluate(((Number) this.argument.getContentValue()).doubleValue())));
    }

    abstract double evaluate(double number);

    @Override
    public boolean isNecessaryMoreCheck() {
        return !this.argument.isFilled();
    }

    @Override
    public void addConstraintsForSecondCheck(ClassLoader classLoader, Z3Solver z3Solver, Model model) {
        RealExpr argumentExpr = z3Solver.getRealExpr(this.argument);
        RealExpr resultExpr = z3Solver.getRealExpr(this.result);

        Object valueReturned = z3Solver.evaluateExpr(model, model.evaluate(resultExpr, true));
        if (valueReturned instanceof Double v) {
            this.addConstraintsForValue(z3Solver, argumentExpr, resultExpr, v);
        } else {
            LOGGER.debug("valueReturned is not an Double: {}", valueReturned);
        }
    }

    @Override
    public void addConstraintsForThirdCheck(ClassLoader classLoader, Z3Solver z3Solver, Model model) {
        RealExpr argumentExpr = z3Solver.getRealExpr(this.argument);
        RealExpr resultExpr = z3Solver.getRealExpr(this.result);

        Object valueReturned = z3Solver.evaluateExpr(model, model.evaluate(argumentExpr, true));
        if (valueReturned instanceof Double v) {
            double result = this.evaluate(v);

            // Infinite values are clamped to ±Double.MAX_VALUE so they can be written as finite
            // decimals. For LogCreator an argument of 0 gives -Infinity and becomes -MAX_VALUE,
            // while an argument of -1 gives NaN and adds nothing.
            if (Double.isInfinite(result)) {
                LOGGER.debug("result is infinity");
                result = result == Double.POSITIVE_INFINITY ? Double.MAX_VALUE : -Double.MAX_VALUE;
            } else if (Double.isNaN(result)) {
                LOGGER.debug("result of callRealMethod with number: {} is NaN", v);
                return;
            }
            Context ctx = z3Solver.getContext();
            z3Solver.addAssertion(ctx.mkEq(argumentExpr, ctx.mkReal(String.valueOf(v))));
            z3Solver.assertRealApprox(result, resultExpr);
        } else {
            LOGGER.debug("valueReturned is not an Double: {}", valueReturned);
        }
    }

    abstract void addConstraintsForValue(Z3Solver z3Solver, RealExpr argumentExpr, RealExpr resultExpr, double valueReturned);
}
