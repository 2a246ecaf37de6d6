/*
 * Models String.format(target, args) into result. When target and every argument are filled, and
 * there is at least one argument, the string is formatted in Java. In that case it is stored as
 * both content and suggested content. Otherwise the unfilled values are declared, queued in
 * pendingArgs, and needsCheck asks for more rounds. The second check pins queued values to
 * first-model values and formats with them. It then asserts result equal to that string, or adds a
 * contradiction when formatting fails. The third check fixes result to its model string and ties
 * an unfilled target to it.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringFormatExpressionCreator implements MoreCheckExpressionCreator {
    private static final Logger logger = LoggerFactory.getLogger(StringFormatExpressionCreator.class);

    private final Value target;
    private final List<Value> args;
    private final Value result;
    private final List<Value> pendingArgs;

    private boolean needsCheck;

    public StringFormatExpressionCreator(Value target, List<Value> args, Value result) {
        this.target = target;
        this.args = args;
        this.result = result;

        this.needsCheck = false;
        this.pendingArgs = new ArrayList<>();
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        if (target == null || args == null) {
            return false;
        }

        if (target.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }

        // An empty argument list always takes the deferred path, even with a filled target.
        if (target.isFilled() && !args.isEmpty() && args.stream().allMatch(Value::isFilled)) {
            applyFormattedResult();
        } else {
            declareUnfilledValues(solver);
            needsCheck = true;
        }

        return true;
    }

    private void applyFormattedResult() {
        RegularContent content = RegularContent.create(formatValues());
        result.setContent(content);
        // The suggested content is set as well because formatValues prefers suggested content for
        // arguments.
        result.setSuggestedContent(content);
    }

    private void declareUnfilledValues(Z3Solver solver) {
        if (!target.isFilled()) {
            declareValue(solver, target);
        }
        for (Value argument : args) {
            if (!argument.isFilled()) {
                declareValue(solver, argument);
            }
        }
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return needsCheck;
    }

    @Override
    public void addConstraintsForSecondCheck(ClassLoader classLoader, Z3Solver solver, Model model) {
        // Each queued value is evaluated in the model and stored as suggested content so
        // formatValues uses it. It is then asserted equal to that constant for the next solve.
        pendingArgs.forEach(v->{
            Expr arg = solver.getCachedExpr(v);
            // A value of no solver type, such as an object, has no term to pin.
            if (arg == null) {
                return;
            }
            Object evaluated = solver.evaluateWithValue(model, model.evaluate(arg, true), v);
            v.setSuggestedContent(RegularContent.create(evaluated));
            Value finalValue = ExpressionCreatorUtil.convertContentToType(v, evaluated);
            solver.addAssertion(solver.getContext().mkEq(arg, solver.getExpr(finalValue, false)));
        });

        // An unfilled target was queued too, so its suggested content now holds the format string.
        // For format "%d items" with an argument evaluated to 3, result is asserted equal to "3
        // items".
        String formattedString = formatValues();
        if(formattedString == null) {
            solver.addContradiction(result);
        } else {
            Expr resultExpr = solver.getStringExprWithoutLength(result);
            Value valueToAdd = ExpressionCreatorUtil.convertContentToType(result, formattedString);
            solver.addAssertion(solver.getContext().mkEq(resultExpr, solver.getStringExpr(valueToAdd)));
        }

    }

    private String formatValues() {
        // Arguments prefer suggested content over content, while the target below prefers content
        // over suggested content.
        Object[] values = args.stream().map(v -> v.getSuggestedContent() != null ? v.getSuggestedContentValue() : v.getContentValue()).toArray();
        String string = target.getContent() == null ? target.getSuggestedContentValue().toString() : target.getContentValue().toString();
        try {
            // A format such as "%d" with no matching argument throws a subclass of
            // IllegalFormatException, which lands in the catch and yields null.
            return String.format(string, values);
        } catch (IllegalFormatException e) {
            // return null instead of throwing; the caller adds a contradiction
            logger.warn("Illegal format exception for string: " + string + " and values: " + Arrays.toString(values), e);
            return null;
        }
    }

    @Override
    public void addConstraintsForThirdCheck(ClassLoader classLoader, Z3Solver solver, Model model) {
        Context context = solver.getContext();
        Expr resultExpr = solver.getStringExprWithoutLength(result);
        // The string result takes in the latest model is read back and asserted as result's value.
        String formattedString = (String) solver.evaluateWithValue(model, model.evaluate(resultExpr, true), result);
        Value taintedResultValue = ExpressionCreatorUtil.convertContentToType(result, formattedString);
        solver.addAssertion(context.mkEq(resultExpr, solver.getStringExpr(taintedResultValue)));

        // constrain an unfilled target to the evaluated formatted string
        if (!target.isFilled()) {
            // An unfilled target is constrained to that same formatted string, while a filled
            // target leads to a contradiction on result.
            Expr substitutedExpr = solver.getStringExprWithoutLength(target);
            Value finalValue = ExpressionCreatorUtil.convertContentToType(target, formattedString);
            solver.addAssertion(context.mkEq(substitutedExpr, solver.getStringExpr(finalValue)));
        } else {
            solver.addContradiction(result);
        }
    }

    /**
     * Unlike StringConcatExpressionCreator, this does not set needsCheck; create sets it for every
     * deferred call. Every unfilled value goes into pendingArgs, whether or not it already had a
     * string term.
     */
    public void declareValue(Z3Solver solver, Value value) {
        Expr stringExpr = solver.getValueAsStringExpr(value);
        if (stringExpr == null) {
            Value stringValue = StringConcatExpressionCreator.createToStringValue(value);
            if (value.getIxnevioType() == IxnevioType.UNKNOWN) {
                stringValue.setContent(RegularContent.create(value.getUuid()));
                value.setNameForMock(value.getUuid());
                value.valueUpdated();
                ExpressionCreatorUtil.reportUnmockableType(solver, value);
            } else {
                solver.applyCreator(new ToStringExpressionCreator(value, stringValue));
            }
            // The term returned here is discarded, so the line acts only through the call's
            // effects on the solver.
            solver.getStringExpr(stringValue);
        }
        if (!value.isFilled()) {
            // Only the original value is queued, never its toString helper.
            pendingArgs.add(value);
        }
    }
}
