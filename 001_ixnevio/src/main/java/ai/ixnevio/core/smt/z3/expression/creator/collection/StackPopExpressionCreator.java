/*
 * Models popping the last element of a stack-like collection value and puts the popped element
 * into resultValue. When the collection has concrete suggested content, the last element is
 * removed from that list directly. Otherwise the code works on the Z3 sequence of item ids held in
 * the manager's SequenceValueExpressions. It either reuses the last tracked item or creates a
 * fresh pair constrained to sit at the end of the sequence. In that symbolic case the popped id is
 * then deleted from the sequence, and the shortened expression becomes the collection's latest
 * expression.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqExpr;
import com.microsoft.z3.SeqSort;

import java.util.Map;

public class StackPopExpressionCreator implements ExpressionCreator {

    private final Value listValue;
    private final Value resultValue;

    public StackPopExpressionCreator(Value listValue, Value resultValue) {
        this.listValue = listValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        Boolean b;
        // A non-null result from the shared check ends the method early with that answer; only a
        // null result lets the pop go on.
        if ((b = ExpressionCreatorUtil.checkCollectionValueForExpression(listValue, z3ContextManager)) != null) {
            return b;
        }
        listValue.changeObjectReturnedUsingReflection(null);
        if (listValue.getSuggestedContent() != null) {
            CollectionContent collectionContent = (CollectionContent) listValue.getSuggestedContent();
            int len = collectionContent.getValues().size();
            // An empty concrete list is left alone and resultValue is not touched, yet the method
            // still reports success. For values [a, b, c], len is 3, index 2 is removed and c is
            // copied into resultValue.
            if (len > 0) {
                Value returnValue = collectionContent.getValues().remove(len - 1);
                resultValue.copy(returnValue);
            }
        } else {
            SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(listValue);
            Expr<SeqSort<IntSort>> listExpr = sequenceValueExpressions.getLastExpression();
            Context context = z3ContextManager.getContext();
            Integer idValuePair;
            // no tracked items: constrain the last element to a new pair holding the result
            if (sequenceValueExpressions.getLength() == 0) {
                Value indexValue = ValueCreator.createValueIntZero();
                Value pairValue = Value.builder()
                        .ixnevioType(IxnevioType.PAIR)
                        .content(new PairContent(indexValue, resultValue))
                        .build();
                // The pair gets a numeric id from the manager; that id, not the value itself, is
                // what the integer sequence holds.
                idValuePair = z3ContextManager.addCollectionItemValueToMapIdsValues(pairValue, sequenceValueExpressions);
                IntNum intNumPair = context.mkInt(idValuePair.intValue());
                // The top of the stack is the last element, at index length - 1.
                ArithExpr<IntSort> indexExpression = context.mkSub(context.mkLength(listExpr), context.mkInt(1));
                // Requiring a length above zero keeps the index length - 1 from being -1, so the
                // pop can only be satisfied on a non-empty sequence.
                z3ContextManager.addConstraint(context.mkLt(context.mkInt(0), context.mkLength(listExpr)));
                Expr<IntSort> intSortExpr = context.mkNth(listExpr, indexExpression);
                z3ContextManager.addConstraint(context.mkEq(intSortExpr, intNumPair));
            } else {
                // take the last tracked item as the result
                Value indexValue = ValueCreator.createValueInt(sequenceValueExpressions.getLength() - 1);
                Map.Entry<Integer, Value> entryOfPairAlreadyAdded = sequenceValueExpressions.getEntryOfMapIdsValuesByKey(indexValue);
                if (entryOfPairAlreadyAdded == null) {
                    // If no pair is registered at that index the pop cannot be modelled, so
                    // failure is reported.
                    return false;
                }
                idValuePair = entryOfPairAlreadyAdded.getKey();
                Value valueInPair = ((PairContent) entryOfPairAlreadyAdded.getValue().getContent()).getValue();
                resultValue.copyWithCopySuggestedListener(valueInPair);
                // Lowering the tracked length keeps the next pop from finding this same item
                // again.
                sequenceValueExpressions.decrementLength();
            }
            // The constant named from the list's uuid plus "Empty" is constrained to length zero,
            // so it acts as the empty sequence in the replacement below.
            Expr<SeqSort<IntSort>> intSequenceEmpty = z3ContextManager.createZ3Const(listValue.getUuid() + "Empty", context.mkSeqSort(context.getIntSort()));
            z3ContextManager.addConstraint(context.mkEq(context.mkLength(intSequenceEmpty), context.mkInt(0)));
            IntNum intNumPair = context.mkInt(idValuePair.intValue());
            // Z3's replace swaps the first occurrence of the one-element sequence holding the
            // popped id for the empty sequence; popping id 9 from [4, 7, 9] gives [4, 7]. Storing
            // the result as the last expression makes later operations on the list see the
            // shortened sequence.
            SeqExpr<IntSort> newListExpr = z3ContextManager.getContext().mkReplace(listExpr, context.mkUnit(intNumPair), intSequenceEmpty);
            sequenceValueExpressions.setLastExpression(newListExpr);
        }
        return true;
    }
}
