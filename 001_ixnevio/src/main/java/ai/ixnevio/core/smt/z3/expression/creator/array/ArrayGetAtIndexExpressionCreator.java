/*
 * Models a read of an array element into resultValue. With suggested ArrayContent and a concrete
 * index, it copies the element or an EXCEPTION value directly. Otherwise handleUnFilledCase either
 * constrains the symbolic index against every known element or reads from the array's Z3 sequence.
 * A NULL array yields true with nothing recorded, and a missing array, a non-ARRAY type or
 * non-array suggested content yields false.
 */
package ai.ixnevio.core.smt.z3.expression.creator.array;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqSort;
import com.microsoft.z3.Sort;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ArrayGetAtIndexExpressionCreator implements ExpressionCreator {

    private final Value arrayValue;
    private final Value indexValue;
    private final Value resultValue;

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        if (arrayValue == null){
            return false;
        }
        if (arrayValue.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }

        if (arrayValue.getIxnevioType() != IxnevioType.ARRAY) {
            return false;
        }
        if (arrayValue.getSuggestedContent() != null && !(arrayValue.getSuggestedContent() instanceof ArrayContent)) {
            return false;
        }
        if (arrayValue.getSuggestedContent() != null && indexValue.getContentValue() != null) {
            ArrayContent arrayContent = (ArrayContent) arrayValue.getSuggestedContent();
            int index = InstructionHandlerUtil.getIntegerFromContentValue(indexValue.getContentValue());
            // An index past the last entry or below zero turns resultValue into an EXCEPTION value
            // instead of reading an element.
            if (index >= arrayContent.getValues().size() || index < 0){
                Value v = new Value(IxnevioType.EXCEPTION, "java.lang.ArrayIndexOutOfBoundsException");
                resultValue.copy(v);
            } else {
                resultValue.copyWithCopySuggestedListener(arrayContent.getValues().get(index));
            }
            return true;
        } else {
            return handleUnFilledCase(z3ContextManager);
        }
    }

    /**
     * Reached when the array has no suggested content or the index has no content value. The index
     * is built as an integer term before either branch runs.
     */
    private boolean handleUnFilledCase(Z3ContextManager z3ContextManager) {
        Context context = z3ContextManager.getContext();
        IntExpr indexExpression = z3ContextManager.createIntExpr(indexValue);

        if (arrayValue.getSuggestedContent() instanceof ArrayContent) {
            ArrayContent arrayContent = (ArrayContent) arrayValue.getSuggestedContent();
            // With no entries, any index is out of bounds, so the result becomes the exception
            // value and no constraint is added.
            if (arrayContent.getValues().isEmpty()) {
                Value v = new Value(IxnevioType.EXCEPTION, "java.lang.ArrayIndexOutOfBoundsException");
                resultValue.copy(v);
                return true;
            }
            // Only basic types go through the element-by-element constraint; other types make the
            // method return false.
            if (!TypeUtil.isBasicType(resultValue.getValueType())){
                return false;
            }

            Expr<? extends Sort> expressionForValue = z3ContextManager.createExpressionForValue(resultValue);
            if (expressionForValue == null){
                return false;
            }
            // For entries {0: a, 1: b}, the constraint built below is (i = 0 and r = a) or (i = 1
            // and r = b), where i is the index term and r the result term. The solver must
            // therefore pick an index together with its matching element.
            List<BoolExpr> orExpressions = new ArrayList<>();
            for (Map.Entry<Integer, Value> entry: arrayContent.getValues().entrySet()){
                Value newIndexValue = ExpressionCreatorUtil.copyValue(indexValue, entry.getKey());

                Expr<? extends Sort> expressionForArrayItemValue = z3ContextManager.createExpressionForValue(entry.getValue());
                if (expressionForArrayItemValue == null){
                    return false;
                }

                Sort sortExpressionForValue = z3ContextManager.obtainSortOfExpression(expressionForValue);
                Sort sortExpressionForArrayItemValue = z3ContextManager.obtainSortOfExpression(expressionForArrayItemValue);
                // A sort mismatch between result and element returns false before the disjunction
                // is added, so no partial constraint is left.
                if (!sortExpressionForValue.equals(sortExpressionForArrayItemValue)){
                    return false;
                }

                orExpressions.add(context.mkAnd(
                        context.mkEq(indexExpression,
                                        z3ContextManager.createIntExpr(newIndexValue)),
                        context.mkEq(expressionForValue,expressionForArrayItemValue)));
            }
            z3ContextManager.addConstraint(context.mkOr(orExpressions.toArray(BoolExpr[]::new)));
        } else {
            SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(arrayValue);

            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();

            // The index must stay below the sequence length; the lower bound of zero is added only
            // when the index is not filled.
            z3ContextManager.addConstraint(context.mkLt(indexExpression, context.mkLength(listExpr1)));

            if (!indexValue.isFilled()){
                z3ContextManager.addConstraint(context.mkGe(indexExpression, context.mkInt(0)));
            }

            Value valueAtIndex = sequenceValueExpressions.getValueAtIndex(indexExpression, context);
            // With no known value at the index, the nth element term is registered in the current
            // nth-value map against resultValue.
            if (valueAtIndex == null) {
                Expr<IntSort> intSortNth = context.mkNth(listExpr1, indexExpression);
                sequenceValueExpressions.getMapNthValuesCurrent().put(intSortNth, resultValue);

                // For an array created in the target method, the result starts as the Java default
                // for its type. When the helper gives no default, the result is marked NULL
                // instead.
                if (sequenceValueExpressions.isArrayCreatedInTargetMethod()) {
                    Object defaultValue = TypeUtil.defaultValueOfJavaInitialization(resultValue.getValueType());
                    if (defaultValue != null) {
                        resultValue.setContent(RegularContent.create(defaultValue));
                    } else {
                        resultValue.setIxnevioType(IxnevioType.NULL);
                    }
                }
            } else {
                // A value already known at the index is copied into the result, along with its
                // suggested listener.
                resultValue.copyWithCopySuggestedListener(valueAtIndex);
            }
        }
        return true;
    }
}
