/*
 * Models Stack.peek: the top, which is the last element of the collection, is read without being
 * removed. On the direct path the last suggested element is copied into the result. On the
 * symbolic path the top of the Z3 id sequence is either pinned to a new pair holding the result or
 * resolved through the pair already registered at the last index. The collection's sequence
 * expression is not rewritten.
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
import com.microsoft.z3.SeqSort;

import java.util.Map;

public class StackPeekExpressionCreator implements ExpressionCreator {

    private final Value listValue;
    private final Value resultValue;

    public StackPeekExpressionCreator(Value listValue, Value resultValue) {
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
            final int len = collectionContent.getValues().size();
            // An empty suggested list leaves the result unchanged.
            if (len > 0) {
                final Value returnValue = collectionContent.getValues().get(len - 1);
                resultValue.copy(returnValue);
            }
        } else {
            final SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(listValue);
            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();
            Context context = z3ContextManager.getContext();
            // No element is known yet. A pair (index 0, resultValue) is registered, and the
            // sequence is constrained to be non-empty with that pair's id last. It is then the one
            // counted element.
            if (sequenceValueExpressions.getLength() == 0) {
                final Value indexValue = ValueCreator.createValueInt(0);
                Value pairValue = Value.builder()
                        .ixnevioType(IxnevioType.PAIR)
                        .content(new PairContent(indexValue, resultValue))
                        .build();
                final Integer idValuePair = z3ContextManager.addCollectionItemValueToMapIdsValues(pairValue,
                        sequenceValueExpressions);
                final IntNum intNumPair = context.mkInt(idValuePair);

                // The top index is length - 1 of the symbolic sequence; a solver length of 4 puts
                // the pair's id at position 3.
                final ArithExpr<IntSort> indexExpression = context.mkSub(context.mkLength(listExpr1), context.mkInt(1));
                // Requiring length > 0 keeps the top index from being negative.
                z3ContextManager.addConstraint(context.mkLt(context.mkInt(0), context.mkLength(listExpr1)));
                final Expr<IntSort> intSortExpr = context.mkNth(listExpr1, indexExpression);
                z3ContextManager.addConstraint(context.mkEq(intSortExpr, intNumPair));

                // Counting the new element makes a later peek take the other branch and find this
                // pair at index 0.
                sequenceValueExpressions.incrementLength();
            } else {
                // Known elements occupy indices 0 through length - 1, so a length of 3 looks up
                // the pair registered at index 2.
                final Value indexValue = ValueCreator.createValueInt(sequenceValueExpressions.getLength() - 1);
                Map.Entry<Integer, Value> entryOfPairAlreadyAdded =
                        sequenceValueExpressions.getEntryOfMapIdsValuesByKey(indexValue);

                Value valueInPair = ((PairContent)entryOfPairAlreadyAdded.getValue().getContent()).getValue();
                // The result takes the value held in that pair.
                resultValue.copyWithCopySuggestedListener(valueInPair);
            }
        }
        return true;
    }
}
