/*
 * Models Queue.peek: it copies the head element into the result, or sets the result to NULL for an
 * empty queue, and never changes the queue. With suggested content, the first list item is read
 * directly. Otherwise the queue is a Z3 sequence of pair ids whose pairs are keyed by index. The
 * first peek on a queue with tracked length 0 registers a pair (0, result) and constrains the
 * sequence to be non-empty, with that id at position 0; later peeks read the value back from the
 * pair registered for index 0.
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

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqSort;

import java.util.Map;

public class QueuePeekExpressionCreator implements ExpressionCreator {
    private final Value listValue;
    private final Value resultValue;

    public QueuePeekExpressionCreator(Value listValue, Value resultValue) {
        this.listValue = listValue;
        this.resultValue = resultValue;
    }


    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        
        Boolean b;
        if ((b = ExpressionCreatorUtil.checkCollectionValueForExpression(listValue, z3ContextManager)) != null) {
            return b;
        }


        if (listValue.getSuggestedContent() != null) {
            CollectionContent collectionContent = (CollectionContent) listValue.getSuggestedContent();
            int len = collectionContent.getValues().size();

            // An empty concrete list gives a NULL result, as peek does on an empty queue.
            if (len == 0) {
                resultValue.setIxnevioType(IxnevioType.NULL);
            } else {
                Value returnValue = collectionContent.getValues().get(0);
                resultValue.copy(returnValue);
            }
        } else {

            SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(listValue);

            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();
            Context context = z3ContextManager.getContext();

            // Pairs in this sequence are keyed by element index, so the head is the pair whose key
            // is the int value 0.
            Value indexValue = ValueCreator.createValueInt(0);
            if (sequenceValueExpressions.getLength() == 0) {
                Value pairValue = Value.builder()
                        .ixnevioType(IxnevioType.PAIR)
                        .content(new PairContent(indexValue, resultValue))
                        .build();
                Integer idValuePair = z3ContextManager.addCollectionItemValueToMapIdsValues(pairValue, sequenceValueExpressions);
                IntNum intNumPair = context.mkInt(idValuePair);
                IntNum indexExpression = context.mkInt(0);
                // Requiring 0 < length forces the solver to pick a non-empty queue, and the next
                // constraint fixes element 0 to the new pair's id.
                z3ContextManager.addConstraint(context.mkLt(indexExpression, context.mkLength(listExpr1)));
                Expr<IntSort> intSortExpr = context.mkNth(listExpr1, indexExpression);
                z3ContextManager.addConstraint(context.mkEq(intSortExpr, intNumPair));
                // Counts the head as known, so the next peek takes the lookup branch and reads the
                // same pair back.
                sequenceValueExpressions.incrementLength();

            } else {
                Map.Entry<Integer, Value> entryOfPairAlreadyAdded = sequenceValueExpressions.getEntryOfMapIdsValuesByKey(indexValue);
                // A missing pair or pair content ends the call with false and adds no constraint.
                if (entryOfPairAlreadyAdded == null || entryOfPairAlreadyAdded.getValue() == null || entryOfPairAlreadyAdded.getValue().getContent() == null) {
                    return false;
                }

                Value valueInPair = ((PairContent) entryOfPairAlreadyAdded.getValue().getContent()).getValue();

                resultValue.copyWithCopySuggestedListener(valueInPair);
            }

        }
        return true;
    }
}
