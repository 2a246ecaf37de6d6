/*
 * Relates a number value to its string form. A filled number is printed with String.valueOf. An
 * unfilled integer term is tied to the string through Z3's int-to-string conversion. Any other
 * unfilled number only restricts the string to a numeric format and raises the more-check flag. In
 * that case the two extra checks each take one side from a solver model and pin both sides to it:
 * the second check starts from the string and the third from the number.
 */
package ai.ixnevio.core.smt.z3.expression.creator.numbers;

import static ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil.withRegularContent;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.Model;
import com.microsoft.z3.SeqExpr;

public class NumberToStringCreator implements MoreCheckExpressionCreator {
    private final Value numberValue;
    private final Value stringValue;
    private boolean moreCheckRequired;

    public NumberToStringCreator(Value numberValue, Value stringValue) {
        this.numberValue = numberValue;
        this.stringValue = stringValue;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        if (numberValue.isFilled()) {
            stringValue.setContent(RegularContent.create(String.valueOf(numberValue.getContentValue())));
        } else {
            final Expr numberExpr = solver.getCachedExpr(numberValue);
            // Without a cached term for the number there is nothing to relate, so the creator
            // reports failure and asserts nothing.
            if (numberExpr == null) {
                return false;
            }

            final Context context = solver.getContext();
            if (numberExpr instanceof IntExpr) {
                final IntExpr intExpr = (IntExpr) numberExpr;
                final Expr stringExpr = solver.getStringExprWithoutLength(stringValue);
                final SeqExpr seqExpr = context.intToString(intExpr);

                // Z3's int-to-string gives the empty string for negative integers, so requiring a
                // positive length also forces the number to be zero or more.
                solver.addAssertion(context.mkGt(context.mkLength(seqExpr), context.mkInt(0)));
                solver.addAssertion(context.mkEq(seqExpr, stringExpr));
            } else {
                // Non-integer numbers are resolved in later checks
                final Expr stringExpr = solver.getStringExpr(stringValue);
                // Only the string's shape is constrained here; the link between the string and the
                // number is added by the later checks.
                ExpressionCreatorUtil.constrainToNumericFormat(solver, numberValue.getValueType(), stringExpr);
                // Once set, the flag is never cleared, so isNecessaryMoreCheck stays true for this
                // instance.
                moreCheckRequired = true;
            }
        }
        return true;
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return moreCheckRequired;
    }

    @Override
    public void addConstraintsForSecondCheck(ClassLoader classLoader, Z3Solver solver, Model model) {
        final Context context = solver.getContext();
        final Expr stringExpr = solver.getCachedExpr(stringValue);
        // Model completion makes the model give a value even to an unconstrained string; the
        // result is cast to String and parsed by the number's declared type.
        final Object stringEvaluated = solver.evaluateExpr(model, model.evaluate(stringExpr, true));
        final Number number = ExpressionCreatorUtil.parseNumber(numberValue.getValueType(), (String) stringEvaluated);
        // The string is pinned to number.toString(), which can differ from the model's text when
        // parsing normalizes it, e.g. if "1.50" parses to 1.5.
        solver.addAssertion(context.mkEq(stringExpr, solver.getStringExpr(withRegularContent(stringValue, number.toString()))));
        final Expr numberExpr = solver.getCachedExpr(numberValue);
        if (numberExpr != null) {
            // The number's term is pinned only when it exists in the cache.
            solver.addAssertion(context.mkEq(numberExpr, solver.getExpr(withRegularContent(numberValue, number), false)));
        }
    }

    @Override
    public void addConstraintsForThirdCheck(ClassLoader classLoader, Z3Solver solver, Model model) {
        final Context context = solver.getContext();
        final Expr numberExpr = solver.getCachedExpr(numberValue);
        // Starts from the model's number this time, so the string is then pinned to that number's
        // toString().
        final Object numberEvaluated = solver.evaluateExpr(model, model.evaluate(numberExpr, true));
        solver.addAssertion(context.mkEq(numberExpr, solver.getExpr(withRegularContent(numberValue, numberEvaluated), false)));

        final Expr stringExpr = solver.getCachedExpr(stringValue);
        if (stringExpr != null) {
            solver.addAssertion(context.mkEq(stringExpr, solver.getExpr(withRegularContent(stringValue, numberEvaluated.toString()), false)));
        }
    }
}
