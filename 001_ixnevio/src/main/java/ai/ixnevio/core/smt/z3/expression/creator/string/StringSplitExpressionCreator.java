/*
 * Models Java's String.split for the solver. When both the string and the separator are concrete,
 * create computes the pieces at once and stores them in the result. Otherwise it registers string
 * expressions for the unknown operands and sequence expressions for the result, and sets a flag
 * that asks for more passes. The second pass reads the operands from a Z3 model, pins them to
 * those values, splits them in Java and ties the result sequence to the pieces. The third pass
 * reads the result back and requires that joining it with the separator gives the string.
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
import com.microsoft.z3.IntSort;
import com.microsoft.z3.Model;
import com.microsoft.z3.SeqSort;
import com.microsoft.z3.Sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class StringSplitExpressionCreator implements MoreCheckExpressionCreator {
    private final Value stringValue;
    private final Value separator;
    private final Value resultValue;
    /**
     * Set only when create takes the symbolic branch, and read through isNecessaryMoreCheck. It
     * stays false after a concrete split or an early return.
     */
    private boolean isNecessaryMoreCheck;

    public StringSplitExpressionCreator(Value stringValue, Value separator, Value resultValue) {
        this.stringValue = stringValue;
        this.separator = separator;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        // Any separator containing one of these characters is turned away below. A separator such
        // as "," passes, while "." or "a|b" makes create return false.
        Pattern specialCharactersPattern = Pattern.compile("[.$*()+|<>?{}\\[\\]]");

        // A missing string value gives false and no constraint. A string known to be null gives
        // true with nothing added.
        if (stringValue == null) {
            return false;
        }

        if (stringValue.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }

        // Only a concrete separator can be checked here. An unknown separator is taken from the
        // model in the second pass, where an invalid pattern is caught instead.
        if (separator.isFilled()) {
            String separatorString = (String) separator.getContentValue();

            if (separatorString == null) {
                return false;
            }

            Matcher hasSpecial = specialCharactersPattern.matcher(separatorString);

            if (hasSpecial.find()) {
                // a separator with regex special characters cannot be solved
                return false;
            }
        }

        // Concrete case: Java's split gives the answer, and trailing empty pieces are dropped. So
        // "a,b,," split on "," yields the two values "a" and "b", stored at keys 0 and 1.
        if (stringValue.isFilled() && separator.isFilled()) {
            String stringContent = (String) stringValue.getContentValue();
            String separatorContent = (String) separator.getContentValue();
            String[] values = stringContent.split(separatorContent);
            resultValue.setContent(createArrayContentFromArray(values));
        } else {
            // Symbolic case: only the unknown operands get string expressions, and a concrete one
            // stays as content.
            if (!stringValue.isFilled()) {
                z3ContextManager.createStringExpr(stringValue);
            }

            if (!separator.isFilled()) {
                z3ContextManager.createStringExpr(separator);
            }

            isNecessaryMoreCheck = true;
            // The result's sequence expressions are created now, before the first solve, and are
            // requested again in the second and third passes.
            z3ContextManager.createSequenceValueExpressions(resultValue);
        }

        return true;
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return isNecessaryMoreCheck;
    }

    @Override
    public void addConstraintsForSecondCheck(Z3ContextManager z3ContextManager, Model model) {
        Context context = z3ContextManager.getContext();
        String separatorOriginalValue;
        String stringOriginalValue;

        // create sets the flag only when at least one operand is unknown, so a filled string here
        // means the separator is the unknown one. Each unknown operand is read from the model and
        // pinned to that value, so the split computed below holds for the next solve.
        if (stringValue.isFilled()) {
            separatorOriginalValue = getSpecialValueFromModelAndAddConstraint(z3ContextManager, model, separator);
            stringOriginalValue = (String) stringValue.getContentValue();
        } else {
            stringOriginalValue = getSpecialValueFromModelAndAddConstraint(z3ContextManager, model, stringValue);

            if (separator.isFilled()) {
                separatorOriginalValue = (String) separator.getContentValue();
            } else {
                separatorOriginalValue = getSpecialValueFromModelAndAddConstraint(z3ContextManager, model, separator);
            }
        }

        // A null string, whether from the model or from the content, gives no split, so the result
        // is marked unsolvable.
        if (stringOriginalValue == null) {
            z3ContextManager.makeUnsolvable(resultValue);
            return;
        }

        // The separator is used as a regex here too, as String.split does at run time; a separator
        // from the model that is no valid regex has no split, so the result is marked unsolvable.
        String[] values;
        try {
            values = stringOriginalValue.split(separatorOriginalValue);
        } catch (PatternSyntaxException e) {
            z3ContextManager.makeUnsolvable(resultValue);
            return;
        }
        // The concrete pieces are wrapped in a separate value that shares resultValue's types. Its
        // uuid ends in "Copy", which keeps it apart from resultValue.
        Value newValue = Value.builder()
                .valueType(resultValue.getValueType())
                .ixnevioType(resultValue.getIxnevioType())
                .suggestedContent(createArrayContentFromArray(values))
                .uuid(resultValue.getUuid() + "Copy")
                .build();
        SequenceValueExpressions resultValueExpressions = z3ContextManager.createSequenceValueExpressions(resultValue);

        // Without sequence expressions for the result there is nothing to constrain.
        if (resultValueExpressions == null) {
            z3ContextManager.makeUnsolvable(resultValue);
            return;
        }

        // If the result sequence is unchanged and has no element expressions, it is equated as a
        // whole with a sequence built from the pieces. The pieces' element expressions and ids are
        // then taken over by the result.
        if (resultValueExpressions.hasNotChangedExpression() && resultValueExpressions.getMapNthValuesCurrent().isEmpty()) {
            SequenceValueExpressions filledValueExpressions = z3ContextManager.createSequenceValueExpressionsWithFilledValue(newValue);
            Expr<SeqSort<IntSort>> filledExpression = filledValueExpressions.getLastExpression();
            z3ContextManager.addConstraint(context.mkEq(
                    resultValueExpressions.getLastExpression(),
                    filledExpression));
            resultValueExpressions.getMapNthValuesCurrent().putAll(filledValueExpressions.getMapNthValuesCurrent());
            resultValueExpressions.shareSameIdsRelated(filledValueExpressions);
        } else {
            // Otherwise the result's current model value is read back. When it has exactly as many
            // elements as the split, each element is equated with its piece: a model ["x","y"]
            // against pieces ["a","b"] gives element 0 = "a" and element 1 = "b".
            z3ContextManager.evaluateCollection(model, new ArrayList<>(), resultValueExpressions);
            Value listValue = resultValueExpressions.getListValue();

            if (listValue.getSuggestedContent() instanceof ArrayContent arrayContent
                    && arrayContent.getValues().size() == values.length) {
                for (int i = 0; i < values.length; i++) {
                    Value value = arrayContent.getValues().get(i);
                    Expr<SeqSort<CharSort>> strExpr1 = z3ContextManager.createStringExpr(value);
                    Value valueCopy = ExpressionCreatorUtil.copyValue(value, values[i]);
                    z3ContextManager.addConstraint(context.mkEq(
                            strExpr1,
                            z3ContextManager.createStringExpr(valueCopy)));
                }
            } else {
                // The element counts differ, so only the sequence length is fixed, to the number
                // of pieces.
                z3ContextManager.addConstraint(context.mkEq(context.mkLength(resultValueExpressions.getLastExpression()), context.mkInt(values.length)));
            }
        }
    }

    @Override
    public void addConstraintsForThirdCheck(Z3ContextManager z3ContextManager, Model model) {
        // Third pass: the result as the model gives it is wrapped in a copy value. That copy is
        // handed, with the separator and the string, to the static join creator to constrain the
        // join of the pieces against the string. The creator's return value is not checked.
        SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(resultValue);
        z3ContextManager.evaluateCollection(model, new ArrayList<>(), sequenceValueExpressions);
        Value listValue = sequenceValueExpressions.getListValue();
        Value arrayValue = Value.builder()
                .valueType(resultValue.getValueType())
                .ixnevioType(resultValue.getIxnevioType())
                .suggestedContent(listValue.getSuggestedContent())
                .uuid(resultValue.getUuid() + "Copy")
                .build();

        // add constraints based on join of result and check it will be original value
        new StringJoinStaticExpressionCreator(separator, arrayValue, stringValue)
                .create(z3ContextManager);
    }

    private ArrayContent createArrayContentFromArray(String[] array) {
        // The list is a copy of the array passed in.
        List<String> values = new ArrayList<>(Arrays.asList(array));
        return createArrayContent(values);
    }

    /**
     * Each string becomes a BASIC java.lang.String value keyed by its index. An empty list gives
     * an empty ArrayContent.
     */
    private ArrayContent createArrayContent(List<String> array) {
        Map<Integer, Value> map = new HashMap<>();

        for (int i = 0; i < array.size(); i++) {
            Value v = Value.builder()
                    .valueType("java.lang.String")
                    .ixnevioType(IxnevioType.BASIC)
                    .content(RegularContent.create(array.get(i)))
                    .build();
            map.put(i, v);
        }

        return new ArrayContent(map);
    }

    /**
     * Reads an operand's string from the model, with model completion so that an unconstrained
     * variable still gets a value. It then adds a constraint pinning the operand's expression to a
     * copy holding that string, and returns the string.
     */
    private String getSpecialValueFromModelAndAddConstraint(Z3ContextManager z3ContextManager, Model model, Value value) {
        Context context = z3ContextManager.getContext();
        Expr<SeqSort<CharSort>> valueExpression = z3ContextManager.createStringExpr(value);
        Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(valueExpression, true);
        String valueOriginal = (String) z3ContextManager.convertValue(model, valueEvaluatedExpression);
        Value valueCopy = ExpressionCreatorUtil.copyValue(value, valueOriginal);
        z3ContextManager.addConstraint(context.mkEq(valueExpression, z3ContextManager.createStringExpr(valueCopy)));
        return valueOriginal;
    }
}
