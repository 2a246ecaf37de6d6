/*
 * Constrains the string built by new String(byte[]) or new String(char[]) over solver models in up
 * to three rounds. create handles only an array whose content is still symbolic: it ties the
 * result length to the array length and flags that more checks are needed, while concrete array
 * content makes it return false. addConstraintsForSecondCheck reads the array from a model and
 * pins the result to the string built from it. addConstraintsForThirdCheck goes the other way,
 * reading the result string and pinning the array to its chars or bytes.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.CharSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;
import com.microsoft.z3.SeqSort;
import com.microsoft.z3.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;

/**
 * Lombok builds the constructor from the final fields in declaration order, parameterValue,
 * valueExpectedToBeReturned and type; isNecessaryMoreCheckControl is left out and starts false.
 */
@RequiredArgsConstructor
public class StringInitByteArrayExpressionCreator implements MoreCheckExpressionCreator {
    /**
     * Picks how elements map to text: BYTE decodes through the platform default charset, CHAR
     * copies each element as one char.
     */
    public enum ARRAY_TYPE {BYTE, CHAR}

    private final Value parameterValue;
    private final Value valueExpectedToBeReturned;
    /**
     * Set only by create on the symbolic-array path; it tells the caller whether the second and
     * third checks should run.
     */
    private boolean isNecessaryMoreCheckControl;
    private final ARRAY_TYPE type;

    @Override
    public boolean create(final Z3ContextManager z3ContextManager) {
        // valueExpectedToBeReturned = the string resulting from the call
        // parameterValue = the array (byte[] or char[]) passed to the constructor
        if (parameterValue == null) {
            return false;
        }
        // Suggested content of a kind other than ArrayContent cannot be read as array elements, so
        // no expression is made.
        if (parameterValue.getSuggestedContent() != null
                && !(parameterValue.getSuggestedContent() instanceof ArrayContent)) return false;
        ArrayContent arrayContent = (ArrayContent) parameterValue.getSuggestedContent();
        if (arrayContent == null) {
            // the byte/char array contains symbolic content, only create expression for
            // array value, and tie the string length to the array length
            SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(parameterValue);
            if (sequenceValueExpressions == null) {
                return false;
            }
            Expr<SeqSort<CharSort>> stringExpr = z3ContextManager.createStringExpr(valueExpectedToBeReturned);
            Context context = z3ContextManager.getContext();
            // Only the lengths are linked here; for bytes this equates string length with element
            // count, and the later checks settle the actual content.
            z3ContextManager.addConstraint(context.mkEq(context.mkLength(stringExpr),
                    context.mkLength(sequenceValueExpressions.getLastExpression())));
            isNecessaryMoreCheckControl = true;
            return true;
        }
        // Concrete array content is not modelled here, so the caller gets false.
        return false;
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return isNecessaryMoreCheckControl;
    }

    @Override
    public void addConstraintsForSecondCheck(final Z3ContextManager z3ContextManager, final Model model) {
        // the array is symbolic, so its content is taken from the model and the string returned
        // is calculated from that content
        SequenceValueExpressions arraySequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(parameterValue);
        // createStringFromArrayValue reads the suggested content as ArrayContent, so this
        // evaluation has to run first to fill it from the model.
        z3ContextManager.evaluateCollection(model, new ArrayList<>(), arraySequenceValueExpressions);
        // now that we calculated the array, we can create the String calculated from it
        String strCreated = createStringFromArrayValue(z3ContextManager, model, parameterValue);
        Context context = z3ContextManager.getContext();
        // The result is pinned to a copy of itself holding the computed text, so the next solve
        // keeps that exact string.
        Expr<? extends Sort> expressionForReturn = z3ContextManager.createExpressionForValue(valueExpectedToBeReturned);
        Value returnValueCopy = ExpressionCreatorUtil.copyValue(valueExpectedToBeReturned, strCreated);
        z3ContextManager.addConstraint(context.mkEq(expressionForReturn,
                z3ContextManager.createStringExpr(returnValueCopy)));
    }

    /**
     * Builds the Java string for the array's model values, one element per position in the order
     * the ArrayContent map yields them, pinning each element as it goes. An element whose
     * converted value is not a Byte, or a Character for CHAR, stays 0 in the buffer and appears as
     * a zero byte or NUL char.
     */
    private String createStringFromArrayValue(final Z3ContextManager z3ContextManager, final Model model,
                                              final Value parameterValue) {
        ArrayContent ac = (ArrayContent) parameterValue.getSuggestedContent();
        List<Value> values = new ArrayList<>(ac.getValues().values());
        IntStream intStream = IntStream.range(0, values.size());
        if (type == ARRAY_TYPE.BYTE) {
            byte[] stringReturnedBytes = new byte[values.size()];
            intStream.forEach(it -> {
                Object contentValue = getSpecialValueFromModelAndAddConstraint(z3ContextManager, model, values.get(it));
                if (contentValue instanceof Byte byteValue) stringReturnedBytes[it] = byteValue;
            });
            return new String(stringReturnedBytes);
        } else {
            char[] stringReturnedChars = new char[values.size()];
            intStream.forEach(it -> {
                Object contentValue = getSpecialValueFromModelAndAddConstraint(z3ContextManager, model, values.get(it));
                if (contentValue instanceof Character character) stringReturnedChars[it] = character;
            });
            return new String(stringReturnedChars);
        }
    }

    private Object getSpecialValueFromModelAndAddConstraint(final Z3ContextManager z3ContextManager, final Model model,
                                                          final Value value) {
        Context context = z3ContextManager.getContext();
        Expr<? extends Sort> valueExpression = z3ContextManager.createExpressionForValue(value);
        // Model completion is on, so an element the model leaves free still gets a concrete value
        // instead of staying symbolic.
        Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(valueExpression, true);
        Object valueOriginal = z3ContextManager.convertValue(model, valueEvaluatedExpression);
        Value valueCopy = ExpressionCreatorUtil.copyValue(value, valueOriginal);
        // Pinning the element keeps the next solve consistent with the text just derived from it.
        z3ContextManager.addConstraint(context.mkEq(valueExpression,
                z3ContextManager.createExpressionForValue(valueCopy)));
        return valueOriginal;
    }

    /**
     * Works in the direction opposite to createStringFromArrayValue. It creates one element per
     * char, or per encoded byte for a byte array, keyed by its index. Byte elements come from getBytes with
     * the platform default charset.
     */
    private Value createArrayValueFromString(final Value parameterValue, final String stringReturned) {
        IntStream intStream = IntStream.range(0, stringReturned.length());
        Map<Integer, Value> values = new HashMap<>();
        if (type == ARRAY_TYPE.BYTE) {
            // The byte count can differ from the string length; under a UTF-8 default, "é" yields
            // two elements while its length is 1.
            byte[] stringReturnedBytes = stringReturned.getBytes();
            IntStream.range(0, stringReturnedBytes.length).forEach(it -> {
                Value value = Value.builder().ixnevioType(IxnevioType.BASIC)
                        .suggestedContent(RegularContent.create(stringReturnedBytes[it]))
                        .valueType("byte").build();
                values.put(it, value);
            });
        } else {
            char[] stringReturnedChars = stringReturned.toCharArray();
            intStream.forEach(it -> {
                Value value = Value.builder().ixnevioType(IxnevioType.BASIC)
                        .suggestedContent(RegularContent.create(stringReturnedChars[it]))
                        .valueType("char").build();
                values.put(it, value);
            });
        }
        Value arrayValue = parameterValue.copy();
        // a distinct uuid keeps this helper array apart from the sequence expressions of parameterValue
        arrayValue.setUuid(arrayValue.getUuid() + "copy");
        arrayValue.setSuggestedContent(new ArrayContent(values));
        return arrayValue;
    }

    @Override
    public void addConstraintsForThirdCheck(final Z3ContextManager z3ContextManager, final Model model) {
        Context context = z3ContextManager.getContext();
        Expr<? extends Sort> expressionForReturn = z3ContextManager.createExpressionForValue(valueExpectedToBeReturned);
        Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(expressionForReturn, true);
        // The cast expects convertValue to return a String for the string-sorted return
        // expression.
        String stringReturned = (String) z3ContextManager.convertValue(model, valueEvaluatedExpression);
        Value returnValueCopy = ExpressionCreatorUtil.copyValue(valueExpectedToBeReturned, stringReturned);
        // Fixing the result first means the array built below matches the string the next solve
        // will keep.
        z3ContextManager.addConstraint(context.mkEq(expressionForReturn,
                z3ContextManager.createStringExpr(returnValueCopy)));

        Value arrayValueFromString = createArrayValueFromString(parameterValue, stringReturned);
        // the array built from the String result is made equal to the original array, and its
        // nth values replace the original ones
        SequenceValueExpressions sequenceValueExpressionsForArrayFromString =
                z3ContextManager.createSequenceValueExpressionsWithFilledValue(arrayValueFromString);
        SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(parameterValue);
        z3ContextManager.addConstraint(context.mkEq(sequenceValueExpressions.getLastExpression(),
                sequenceValueExpressionsForArrayFromString.getLastExpression()));
        // putAll overwrites entries with matching keys and leaves any other keys of the original
        // map in place.
        sequenceValueExpressions.getMapNthValuesCurrent().putAll(sequenceValueExpressionsForArrayFromString.getMapNthValuesCurrent());
    }
}
