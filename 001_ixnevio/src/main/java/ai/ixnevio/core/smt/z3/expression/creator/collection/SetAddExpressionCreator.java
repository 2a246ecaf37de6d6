/*
 * Models Set.add of one value: the value is appended only when the set does not already hold it,
 * and the result is true exactly when it was appended. On the direct path the suggested list is
 * scanned for a match. On the symbolic path the registered item values of the set's Z3 id sequence
 * are searched; if there is no match, a new pair (next index, value) is registered and its id is
 * concatenated onto the sequence.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqExpr;
import com.microsoft.z3.SeqSort;

import java.util.List;
import java.util.Map;

public class SetAddExpressionCreator implements ExpressionCreator {

    private final Value listValue;
    private final Value valueAdded;
    private final Value resultValue;

    public SetAddExpressionCreator(Value listValue, Value valueAdded, Value resultValue) {
        this.listValue = listValue;
        this.valueAdded = valueAdded;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        Boolean b;
        if ((b = ExpressionCreatorUtil.checkCollectionValueForExpression(listValue, z3ContextManager)) != null) {
            return b;
        }

        listValue.changeObjectReturnedUsingReflection(null);
        if (listValue.getSuggestedContent() != null) {
            CollectionContent collectionContent = (CollectionContent) listValue.getSuggestedContent();
            List<Value> list = collectionContent.getValues();
            boolean contain = false;
            for (Value v : list) {
                // An element matches when it has the same uuid, the same suggested content value
                // or the same content value; any one of these is enough.
                if ((v.getUuid() != null && v.getUuid().equals(valueAdded.getUuid())) ||
                    (valueAdded.getSuggestedContentValue() != null && valueAdded.getSuggestedContentValue().equals(v.getSuggestedContentValue())) ||
                    (valueAdded.getContentValue() != null && valueAdded.getContentValue().equals(v.getContentValue()))) {
                    contain = true;
                    break;
                }
            }
            if (!contain) {
                // Appending changes the suggested list itself, so later reads see the new element.
                collectionContent.getValues().add(valueAdded);
            }
            // The result is the negation of the match, true when the value was added.
            resultValue.setContent(RegularContent.create(!contain));
        } else {
            final SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(listValue);
            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();
            Context context = z3ContextManager.getContext();

            // A registered item whose value matches valueAdded means the set would not change.
            final Map.Entry<Integer, Value> entryOfPairAlreadyAdded =
                    sequenceValueExpressions.getFirstEntryFromMapIdsValuesByValue(valueAdded);

            if (entryOfPairAlreadyAdded == null)  {
                // The new pair's index is the current length, the position after the last element;
                // a length of 3 gives index 3.
                final Value indexValue = ValueCreator.createValueInt(sequenceValueExpressions.getLength());
                Value pairValue = Value.builder()
                        .ixnevioType(IxnevioType.PAIR)
                        .content(new PairContent(indexValue, valueAdded))
                        .build();
                // The count goes up before the id is registered, so index 3 becomes the last valid
                // position of a now 4-element set.
                sequenceValueExpressions.incrementLength();
                Integer idValue = z3ContextManager.addCollectionItemValueToMapIdsValuesForSet(pairValue, sequenceValueExpressions);
                final IntNum intNum = context.mkInt(idValue);
                // The new id goes at the end of the sequence.
                SeqExpr<IntSort> newListExpr1 = context.mkConcat(listExpr1, context.mkUnit(intNum));
                sequenceValueExpressions.setLastExpression(newListExpr1);
                resultValue.setContent(RegularContent.create(true));
            } else {
                // A matching item already exists, so the sequence is left as it was and the result
                // is false.
                resultValue.setContent(RegularContent.create(false));
            }
        }
        return true;
    }
}
