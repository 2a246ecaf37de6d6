/*
 * Models a store into an array at an index. When the array has suggested ArrayContent and the
 * index has a content value, the element map is updated directly. Otherwise the write is applied
 * to the array's Z3 sequence: a fresh element term is spliced into the latest sequence expression
 * and mapped to the written value. A NULL array is accepted with no effect, while a missing array
 * or non-array suggested content makes create return false.
 */
package ai.ixnevio.core.smt.z3.expression.creator.array;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqExpr;
import com.microsoft.z3.SeqSort;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ArrayAddAtIndexExpressionCreator implements ExpressionCreator {

    private final Value listValue;
    private final Value indexValue;
    private final Value valueToWrite;

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        if (listValue == null){
            return false;
        }

        if (listValue.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }

        if (listValue.getSuggestedContent() != null && !(listValue.getSuggestedContent() instanceof ArrayContent)) {
            return false;
        }

        if (listValue.getSuggestedContent() != null && indexValue.getContentValue() != null) {
            ArrayContent arrayContent = (ArrayContent) listValue.getSuggestedContent();
            int index = InstructionHandlerUtil.getIntegerFromContentValue(indexValue.getContentValue());
            // An out-of-bounds write is recorded by turning valueToWrite into an EXCEPTION value
            // instead of storing it.
            if (index >= arrayContent.getValues().size() || index < 0) {
                Value v = new Value(IxnevioType.EXCEPTION, "java.lang.ArrayIndexOutOfBoundsException");
                valueToWrite.copy(v);
            } else {
                arrayContent.getValues().put(index, valueToWrite);
            }
            return true;
        } else {

            SequenceValueExpressions sequenceValueExpressions;
            if (listValue.getSuggestedContent() == null) {
                sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(listValue);
            } else {
                sequenceValueExpressions = z3ContextManager.createSequenceValueExpressionsWithFilledValue(listValue);
                // Clearing the suggested content sends later reads, writes and length queries on
                // this array down the sequence path, so they see this write.
                listValue.setSuggestedContent(null);
            }

            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();
            Context context = z3ContextManager.getContext();
            IntExpr indexExpression = z3ContextManager.createIntExpr(indexValue);
            // Keeps the index below the current sequence length; the lower bound of zero is added
            // only for an index that is not filled.
            z3ContextManager.addConstraint(context.mkLt(indexExpression, context.mkLength(listExpr1)));

            if (!indexValue.isFilled()){
                z3ContextManager.addConstraint(context.mkGe(indexExpression, context.mkInt(0)));
            }
            Expr<IntSort> intSortExpr = context.mkNth(listExpr1, indexExpression);
            Value valueAtIndex = sequenceValueExpressions.getValueAtIndex(indexExpression, context);
            // When no value is known at the index and the array was created in the target method,
            // the old slot's term is registered with a null value.
            if (valueAtIndex == null){
                if (sequenceValueExpressions.isArrayCreatedInTargetMethod()) {
                    sequenceValueExpressions.getMapNthValuesCurrent().put(intSortExpr, null);
                }
            }

            // Replace the element with a distinct derived expression that is mapped to the written value
            ArithExpr<IntSort> intNewValueExpression = context.mkAdd(intSortExpr, context.mkInt(1000));
            // Only the slot at the index is rewritten, even when an earlier slot holds the same
            // element. If the element is 5, the new term is 1005, and the map links it to
            // valueToWrite.
            SeqExpr<IntSort> newListExpr1 = context.mkConcat(
                    context.mkExtract(listExpr1, context.mkInt(0), indexExpression),
                    context.mkUnit(intNewValueExpression),
                    context.mkExtract(listExpr1, context.mkAdd(indexExpression, context.mkInt(1)),
                            context.mkSub(context.mkLength(listExpr1), indexExpression, context.mkInt(1))));

            // For length 5 and index 2, the prefix extract takes offset 0 and length 2, the unit
            // fills slot 2, and the suffix takes offset 3 and length 5 - 2 - 1 = 2, so the length
            // stays 5. The new sequence becomes the last expression only after it has been built
            // from the old one.
            sequenceValueExpressions.getMapNthValuesCurrent().put(intNewValueExpression,valueToWrite);
            sequenceValueExpressions.setLastExpression(newListExpr1);
        }
        return true;
    }
}
