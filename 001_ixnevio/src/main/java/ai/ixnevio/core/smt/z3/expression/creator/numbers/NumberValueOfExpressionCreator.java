/*
 * Models converting a string, a char or another number into a numeric return value for the Z3
 * solver. A known parameter has its result computed in Java; an unknown one gets equality
 * constraints between the parameter's expression and the return's. A string parameter with a
 * floating-point return gets no equality. Instead isNecessaryMoreCheck reports true, and the
 * caller supplies a model to addConstraintsForSecondCheck or addConstraintsForThirdCheck, which
 * fix both sides to matching concrete values. The flag is set only inside create, so the check
 * methods rely on create having run first.
 */
package ai.ixnevio.core.smt.z3.expression.creator.numbers;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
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

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.math.NumberUtils;

@Slf4j
public class NumberValueOfExpressionCreator implements MoreCheckExpressionCreator {

    private final Value parameterValue;
    private final Value valueExpectedToBeReturned;
    private boolean isNecessaryMoreCheck;

    public NumberValueOfExpressionCreator(final Value parameterValue, final Value valueExpectedToBeReturned) {
        this.parameterValue = parameterValue;
        this.valueExpectedToBeReturned = valueExpectedToBeReturned;
    }

    @Override
    public boolean create(final Z3ContextManager z3ContextManager) {
        // Without a parameter nothing can be modelled, so create reports failure.
        if (parameterValue == null) {
            return false;
        }

        if (parameterValue.isFilled()) {
            return treatFilledCase();
        } else {
            return treatUnfilledCase(z3ContextManager);
        }
    }

    private boolean treatUnfilledCase(final Z3ContextManager z3ContextManager) {
        // The return expression is built first because every branch below except the
        // floating-point one equates something to it.
        final Expr<? extends Sort> expressionForReturn =
                z3ContextManager.createExpressionForValue(valueExpectedToBeReturned);
        final Context context = z3ContextManager.getContext();
        if (TypeUtil.isString(parameterValue.getValueType())) {
            final Expr<SeqSort<CharSort>> stringExpr = z3ContextManager.createStringExpr(parameterValue);
            ExpressionCreatorUtil.addStringConstraintToContainsJustNumber(z3ContextManager,
                    valueExpectedToBeReturned.getValueType(), stringExpr);
            // Only an integer conversion (stringToInt) is used below, so floating-point returns
            // defer the pairing to the model-based checks.
            if (TypeUtil.isFloatingPoint(valueExpectedToBeReturned.getValueType())) {
                isNecessaryMoreCheck = true;
            } else {
                // The string's integer value must equal the return, so a parameter "42" forces the
                // return to 42.
                final Expr<? extends Sort> expressionForParameter = context.stringToInt(stringExpr);
                z3ContextManager.addConstraint(context.mkEq(expressionForParameter, expressionForReturn));
            }
        } else if (TypeUtil.isChar(parameterValue.getValueType())) {
            final Expr<CharSort> charExpr = z3ContextManager.createCharExpr(parameterValue);
            // A char is linked through its integer code, matching the filled-case handling below.
            final IntExpr intExpr = z3ContextManager.getContext().charToInt(charExpr);
            z3ContextManager.addConstraint(context.mkEq(intExpr, expressionForReturn));
        } else {
            final Expr<? extends Sort> expressionForParameter = z3ContextManager.createExpressionForValue(parameterValue);
            // Other types need their own expression; when there is none, create fails instead of
            // adding a partial constraint.
            if (expressionForParameter == null) {
                return false;
            }
            z3ContextManager.addConstraint(context.mkEq(expressionForParameter, expressionForReturn));
        }
        return true;
    }

    private boolean treatFilledCase() {
        // A NULL parameter makes the expected return a NumberFormatException value, copied into
        // the return.
        if (parameterValue.getIxnevioType() == IxnevioType.NULL) {
            final Value exceptionValue = new Value(IxnevioType.EXCEPTION, "java.lang.NumberFormatException");
            valueExpectedToBeReturned.copy(exceptionValue);
        } else if (TypeUtil.isString(parameterValue.getValueType())) {
            final String strValue = (String) parameterValue.getContentValue();
            // NumberUtils.isParsable rejects text such as "abc" or an empty string, and create
            // then fails; "12.5" passes and is parsed into the return's number type.
            if (!NumberUtils.isParsable(strValue)) {
                return false;
            }
            final Number valueReturnedTyped = ExpressionCreatorUtil.getCorrectNumberValueFromString(
                    valueExpectedToBeReturned.getValueType(), strValue);
            valueExpectedToBeReturned.setContent(RegularContent.create(valueReturnedTyped));
        } else if (TypeUtil.isChar(parameterValue.getValueType())) {
            // A char maps to its code, as in the unfilled case. Its content may already be that code.
            final Object charContent = parameterValue.getContentValue();
            // For example, content held as the text "A" gives code 65, and content already stored
            // as the number 65 also gives 65. The code then goes through the same parse into the
            // return's type.
            final int charCode = charContent instanceof Number number ? number.intValue()
                    : String.valueOf(charContent).charAt(0);
            final Number valueReturnedTyped = ExpressionCreatorUtil.getCorrectNumberValueFromString(
                    valueExpectedToBeReturned.getValueType(), String.valueOf(charCode));
            valueExpectedToBeReturned.setContent(RegularContent.create(valueReturnedTyped));
        } else {
            // Other values are copied as they are, with no type conversion.
            valueExpectedToBeReturned.setContent(RegularContent.create(parameterValue.getContentValue()));
        }
        return true;
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return isNecessaryMoreCheck;
    }

    @Override
    public void addConstraintsForSecondCheck(final Z3ContextManager z3ContextManager, final Model model) {
        final Context context = z3ContextManager.getContext();

        final Expr<? extends Sort> expressionForReturn =
                z3ContextManager.createExpressionForValue(valueExpectedToBeReturned);
        // Model completion gives the return a value even if the solver left it free.
        final Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(expressionForReturn, true);
        final Object valueReturned = z3ContextManager.convertValue(model, valueEvaluatedExpression);

        log.debug("Value evaluated: {}", valueReturned);

        // The return is pinned to the model's value, and the parameter is pinned to that value's
        // text, so a value whose text is "3.5" fixes the parameter to "3.5".
        final Value returnValueCopy = ExpressionCreatorUtil.copyValue(valueExpectedToBeReturned, valueReturned);
        z3ContextManager.addConstraint(context.mkEq(expressionForReturn,
                z3ContextManager.createExpressionForValue(returnValueCopy, false)));

        final Expr<? extends Sort> parameterExpression = z3ContextManager.createExpressionForValue(parameterValue);
        // If the parameter has no expression, only the return is pinned.
        if (parameterExpression != null) {
            final Value newParameterValue = ExpressionCreatorUtil.copyValue(parameterValue,
                    String.valueOf(valueReturned));
            z3ContextManager.addConstraint(context.mkEq(parameterExpression,
                    z3ContextManager.createExpressionForValue(newParameterValue, false)));
        }
    }

    @Override
    public void addConstraintsForThirdCheck(final Z3ContextManager z3ContextManager, final Model model) {
        final Context context = z3ContextManager.getContext();

        Expr<? extends Sort> expressionForValue = z3ContextManager.createExpressionForValue(parameterValue);
        // Here the parameter leads: its model value fixes it, and the same value, cast to String,
        // is parsed into the return's type to fix the return.
        Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(expressionForValue, true);
        Object valueReturned = z3ContextManager.convertValue(model, valueEvaluatedExpression);

        log.debug("Value evaluated: {}", valueReturned);

        final Value parameterCopy = ExpressionCreatorUtil.copyValue(parameterValue, valueReturned);
        z3ContextManager.addConstraint(context.mkEq(expressionForValue,
                z3ContextManager.createExpressionForValue(parameterCopy, false)));

        final Expr<? extends Sort> returnExpression = z3ContextManager.createExpressionForValue(
                valueExpectedToBeReturned);
        if (returnExpression != null) {
            final Number valueReturnedTyped = ExpressionCreatorUtil.getCorrectNumberValueFromString(
                    valueExpectedToBeReturned.getValueType(), (String) valueReturned);
            final Value newReturnValue = ExpressionCreatorUtil.copyValue(valueExpectedToBeReturned, valueReturnedTyped);
            z3ContextManager.addConstraint(context.mkEq(returnExpression,
                    z3ContextManager.createExpressionForValue(newReturnValue, false)));
        }
    }

}
