/*
 * Models parsing a string into a number of the target's declared type. A filled null string makes
 * the target a NumberFormatException value, and a filled string is parsed directly. An unfilled
 * string is limited to a numeric format; integral targets then get Z3's string-to-integer
 * equality, while floating-point targets set the more-check flag. The second check pins the number
 * from a model and the string to its text. The third check parses the model's string and pins both
 * sides to that parse.
 */
package ai.ixnevio.core.smt.z3.expression.creator.numbers;

import static ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil.withRegularContent;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;

public class StringToNumberCreator implements MoreCheckExpressionCreator {
    private final Value stringValue;
    private final Value numberValue;
    private boolean moreCheckRequired;

    public StringToNumberCreator(Value stringValue, Value numberValue) {
        this.stringValue = stringValue;
        this.numberValue = numberValue;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        if (stringValue.isFilled()) {
            if (stringValue.getIxnevioType() == IxnevioType.NULL) {
                // The target receives an exception value in place of a number, copied from a new
                // Value of type EXCEPTION.
                final Value exception = new Value(IxnevioType.EXCEPTION, "java.lang.NumberFormatException");
                numberValue.copy(classLoader, exception);
            } else {
                final String string = (String) stringValue.getContentValue();
                // Parsing follows the target's declared type, so "7" becomes an int or a long to
                // match it.
                Number number = ExpressionCreatorUtil.parseNumber(numberValue.getValueType(), string);
                numberValue.setContent(RegularContent.create(number));
            }
        } else {
            final Context context = solver.getContext();
            final Expr stringExpr = solver.getStringExpr(stringValue);
            // The number's term is read from the cache, not created here.
            final Expr numberExpr = solver.getCachedExpr(numberValue);

            ExpressionCreatorUtil.constrainToNumericFormat(solver, numberValue.getValueType(), stringExpr);
            // Floating-point parsing cannot be modelled directly; resolved in later checks
            if (TypeUtil.isFloatingPoint(numberValue.getValueType())) {
                // Only the format restriction holds for now; the string-to-number link is left to
                // the later checks.
                moreCheckRequired = true;
            } else {
                // Integral targets are tied exactly through Z3's conversion, e.g. "42" gives 42.
                solver.addAssertion(context.mkEq(context.stringToInt(stringExpr), numberExpr));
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
        final Expr numberExpr = solver.getCachedExpr(numberValue);
        final Object numberEvaluated = solver.evaluateExpr(model, model.evaluate(numberExpr, true));
        // The number is pinned to the model's value, and the string, when it has a term, to
        // String.valueOf of that value.
        solver.addAssertion(context.mkEq(numberExpr, solver.getExpr(withRegularContent(numberValue, numberEvaluated), false)));

        final Expr stringExpr = solver.getCachedExpr(stringValue);
        if (stringExpr != null) {
            solver.addAssertion(context.mkEq(stringExpr, solver.getExpr(withRegularContent(stringValue, String.valueOf(numberEvaluated)), false)));
        }
    }

    @Override
    public void addConstraintsForThirdCheck(ClassLoader classLoader, Z3Solver solver, Model model) {
        final Context context = solver.getContext();
        final Expr stringExpr = solver.getCachedExpr(stringValue);
        final Object stringEvaluated = solver.evaluateExpr(model, model.evaluate(stringExpr, true));
        // The model's string is cast to String and parsed by the target type.
        final Number number = ExpressionCreatorUtil.parseNumber(numberValue.getValueType(), (String) stringEvaluated);
        final String numberStr = number.toString();
        // The string is pinned to number.toString(), so its text matches the parsed number rather
        // than the model's original text.
        solver.addAssertion(context.mkEq(stringExpr, solver.getExpr(withRegularContent(stringValue, numberStr), false)));
        final Expr numberExpr = solver.getCachedExpr(numberValue);
        if (numberExpr != null) {
            // The number's term is pinned only when it exists in the cache.
            solver.addAssertion(context.mkEq(numberExpr, solver.getExpr(withRegularContent(numberValue, number), false)));
        }
    }
}
