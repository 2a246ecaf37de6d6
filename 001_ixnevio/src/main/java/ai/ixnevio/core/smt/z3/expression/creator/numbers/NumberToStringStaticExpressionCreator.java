/*
 * Models turning a number into its string form for the Z3 solver. When the number is known, create
 * computes the string directly. When it is an unknown integer, create ties the return string to it
 * through a decimal conversion. For any other expression kind, create only restricts the return
 * string and sets the isNecessaryMoreCheck flag. The caller then passes a solved model to
 * addConstraintsForSecondCheck or addConstraintsForThirdCheck, which pin the number and the string
 * to matching concrete values.
 */
package ai.ixnevio.core.smt.z3.expression.creator.numbers;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.CharSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.Model;
import com.microsoft.z3.SeqSort;
import com.microsoft.z3.Sort;

public class NumberToStringStaticExpressionCreator implements MoreCheckExpressionCreator {

    private final Value numberValue;
    private final Value valueExpectedToBeReturned;
    /**
     * Set only in create's non-integer branch; it stays false for the filled, integer and failed
     * cases.
     */
    private boolean isNecessaryMoreCheck;

    public NumberToStringStaticExpressionCreator(Value numberValue, Value valueExpectedToBeReturned) {
        this.numberValue = numberValue;
        this.valueExpectedToBeReturned = valueExpectedToBeReturned;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        // A known number needs no solver: content 42 gives the return content "42" through
        // String.valueOf.
        if (numberValue.isFilled()) {
            valueExpectedToBeReturned.setContent(RegularContent.create(String.valueOf(
                    numberValue.getContentValue())));
        } else {
            Expr<? extends Sort> valueExpression = z3ContextManager.createExpressionForValue(numberValue);
            // With no expression for the number nothing can be modelled, so create reports failure
            // before adding any constraint.
            if (valueExpression == null) {
                return false;
            }
            final Context context = z3ContextManager.getContext();
            if (valueExpression instanceof IntExpr expressionForNumber) {
                final Expr<SeqSort<CharSort>> stringExprForReturn = z3ContextManager.createStringExprForReturn(
                        valueExpectedToBeReturned);
                final Expr<SeqSort<CharSort>> expressionForReturn = z3ContextManager.intToDecimalString(expressionForNumber);
                // Requires the converted text to be non-empty, which rules out any number for
                // which the conversion yields an empty string.
                z3ContextManager.addConstraint(context.mkGt(context.mkLength(expressionForReturn), context.mkInt(0)));
                z3ContextManager.addConstraint(context.mkEq(expressionForReturn, stringExprForReturn));
            } else {
                // A non-integer number gets no direct link to the string here. The string is only
                // passed, with the number's type, to the util helper, and the exact pairing is
                // left to a later check against a model.
                final Expr<SeqSort<CharSort>> stringExpr = z3ContextManager.createStringExpr(valueExpectedToBeReturned);
                ExpressionCreatorUtil.addStringConstraintToContainsJustNumber(z3ContextManager,
                        numberValue.getValueType(), stringExpr);
                isNecessaryMoreCheck = true;
            }
        }
        return true;
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return isNecessaryMoreCheck;
    }

    @Override
    public void addConstraintsForSecondCheck(Z3ContextManager z3ContextManager, Model model) {
        final Context context = z3ContextManager.getContext();

        Expr<? extends Sort> expressionForReturn = z3ContextManager.createExpressionForValue(valueExpectedToBeReturned);
        // Model completion makes the evaluation yield a concrete value even when the solver left
        // the return unconstrained.
        Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(expressionForReturn, true);
        Object valueReturned = z3ContextManager.convertValue(model, valueEvaluatedExpression);
        // The model's string is parsed into the number's type and printed again, so the return is
        // pinned to that re-printed text rather than the raw model text, and the number below is
        // pinned to the same parsed value.
        final Number valueReturnedTyped = ExpressionCreatorUtil.getCorrectNumberValueFromString(
                numberValue.getValueType(), (String) valueReturned);
        final Value returnValueCopy = ExpressionCreatorUtil.copyValue(valueExpectedToBeReturned,
                valueReturnedTyped.toString());
        z3ContextManager.addConstraint(
                context.mkEq(expressionForReturn, z3ContextManager.createStringExpr(returnValueCopy)));

        final Expr<? extends Sort> valueExpression = z3ContextManager.createExpressionForValue(numberValue);
        // If the number has no expression, only the return string is pinned.
        if (valueExpression != null) {
            final Value newParameterValue = ExpressionCreatorUtil.copyValue(numberValue, valueReturnedTyped);
            z3ContextManager.addConstraint(context.mkEq(valueExpression,
                    z3ContextManager.createExpressionForValue(newParameterValue, false)));
        }
    }

    @Override
    public void addConstraintsForThirdCheck(Z3ContextManager z3ContextManager, Model model) {
        final Context context = z3ContextManager.getContext();

        Expr<? extends Sort> expressionForValue = z3ContextManager.createExpressionForValue(numberValue);
        // Here the number leads: its model value fixes the number, and that value's toString fixes
        // the return, so a value whose text is "3" pins the return to "3".
        Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(expressionForValue, true);
        Object valueReturned = z3ContextManager.convertValue(model, valueEvaluatedExpression);

        final Value parameterCopy = ExpressionCreatorUtil.copyValue(numberValue, valueReturned);
        z3ContextManager.addConstraint(context.mkEq(expressionForValue,
                z3ContextManager.createExpressionForValue(parameterCopy, false)));

        final Expr<? extends Sort> returnExpression = z3ContextManager.createExpressionForValue(
                valueExpectedToBeReturned);
        if (returnExpression != null) {
            final Value newReturnValue = ExpressionCreatorUtil.copyValue(valueExpectedToBeReturned,
                    valueReturned.toString());
            z3ContextManager.addConstraint(context.mkEq(returnExpression,
                    z3ContextManager.createExpressionForValue(newReturnValue, false)));
        }
    }

}
