/*
 * A base class for two-operand numeric functions that are solved with Z3. When both operands
 * already hold concrete values, create computes the result in Java with apply and stores it.
 * Otherwise it passes real expressions for the operands, and a newly created one for the result,
 * to constrainResult, whose default adds nothing. The later check hooks read a solver model. The
 * second check passes the model's result value to the subclass's constrainWithValue. The third
 * check pins both operands to their model values and asserts that the result is about apply of
 * them.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;
import com.microsoft.z3.RealExpr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBinaryMathCreator implements MoreCheckExpressionCreator {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractBinaryMathCreator.class);
    /**
     * create treats isFilled on both operands as the sign that getContentValue can be read as a
     * Number.
     */
    private final Value firstValue;

    private final Value secondValue;

    private final Value resultValue;

    protected AbstractBinaryMathCreator(final Value firstValue, final Value secondValue, final Value resultValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(final ClassLoader classLoader, final Z3Solver z3Solver) {
        // With both operands concrete, no solver constraint is added and the result is computed in
        // Java; for example, PowerCreator with 2 and 3 stores 8.0.
        if (this.firstValue.isFilled() && this.secondValue.isFilled()) {
            storeResult();
            return true;
        }
        // The operands are looked up with getRealExpr, but the result is made with createRealExpr,
        // so the result's solver variable is introduced here. Both branches return true.
        constrainResult(z3Solver, z3Solver.getRealExpr(this.firstValue),
            z3Solver.getRealExpr(this.secondValue), z3Solver.createRealExpr(this.resultValue));

        return true;
    }

    /**
     * This is a hook for subclasses to add symbolic constraints while at least one operand is
     * unknown.
     */
    protected void constrainResult(final Z3Solver z3Solver,
                                   final RealExpr firstExpr,
                                   final RealExpr secondExpr,
                                   final RealExpr resultExpr) {
        return;
    }

    private void storeResult() {
        // Casting through Number accepts any boxed numeric content, not only Double; non-numeric
        // content throws ClassCastException.
        final double doubleValue1 = ((Number) this.firstValue.getContentValue()).doubleValue();
        final double doubleValue2 = ((Number) this.secondValue.getContentValue()).doubleValue();
        this.resultValue.setContent(RegularContent.create(apply(doubleValue1, doubleValue2)));
    }

    /**
     * The concrete function, used both when storing results and in the third-check assertion.
     */
    abstract double apply(double value1, double value2);

    @Override
    public boolean isNecessaryMoreCheck() {
        // More rounds are asked for whenever either operand lacks a concrete value.
        return !this.firstValue.isFilled() || !this.secondValue.isFilled();
    }

    @Override
    public void addConstraintsForSecondCheck(final ClassLoader classLoader,
                                             final Z3Solver solver,
                                             final Model model) {
        final RealExpr firstExpr = solver.getRealExpr(this.firstValue);
        final RealExpr secondExpr = solver.getRealExpr(this.secondValue);
        final RealExpr resultExpr = solver.getRealExpr(this.resultValue);

        // Evaluating with model completion set to true gives the result a value even if the model
        // left it unconstrained.
        final Expr resultEvaluated = model.evaluate(resultExpr, true);
        final Object valueReturned = solver.evaluateExpr(model, resultEvaluated);
        // Only a Double is passed on; any other evaluated form is logged and no constraint is
        // added.
        if (valueReturned instanceof Double) {
            constrainWithValue(solver, firstExpr, secondExpr, resultExpr, (double) valueReturned);
        } else {
            LOG.debug("valueReturned is not an Double: {}", valueReturned);
        }
    }

    @Override
    public void addConstraintsForThirdCheck(final ClassLoader classLoader,
                                            final Z3Solver solver,
                                            final Model model) {
        final RealExpr firstExpr = solver.getRealExpr(this.firstValue);
        final RealExpr secondExpr = solver.getRealExpr(this.secondValue);
        final RealExpr resultExpr = solver.getRealExpr(this.resultValue);

        // Unlike the second check, this one reads the operands rather than the result.
        final Expr resultEvaluated1 = model.evaluate(firstExpr, true);
        final Expr resultEvaluated2 = model.evaluate(secondExpr, true);
        final Object valueReturned1 = solver.evaluateExpr(model, resultEvaluated1);
        final Object valueReturned2 = solver.evaluateExpr(model, resultEvaluated2);
        if (valueReturned1 instanceof Double && valueReturned2 instanceof Double) {
            final double result = apply((double) valueReturned1, (double) valueReturned2);
            final Context context = solver.getContext();
            // The operands are fixed exactly to their model values, written as decimal strings.
            // The result only gets an approximate equality, because apply works in double
            // precision.
            solver.addAssertion(context.mkEq(firstExpr, context.mkReal(String.valueOf((double) valueReturned1))));
            solver.addAssertion(context.mkEq(secondExpr, context.mkReal(String.valueOf((double) valueReturned2))));
            solver.assertRealApprox(result, resultExpr);
        } else {
            LOG.debug("valueReturned1 {} or valueReturned2 are not Double: {}", valueReturned1, valueReturned2);
        }
    }

    /**
     * A subclass hook that turns a model's result value back into constraints on the operands.
     */
    abstract void constrainWithValue(Z3Solver z3Solver,
                                     RealExpr firstExpr,
                                     RealExpr secondExpr,
                                     RealExpr resultExpr,
                                     double valueReturned);
}
