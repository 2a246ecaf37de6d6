/*
 * Models Map.remove(key), setting the removed-value output to the stored value, or to NULL when
 * the key is missing. With suggested content, the matching pair is taken out of the concrete list.
 * Otherwise the map is a Z3 sequence of pair ids, and the pair's id is replaced by an empty
 * sequence, so the new last expression is the old one without that element. In the symbolic form
 * the key is always counted as present: the tracked length drops, and if no pair with that key is
 * registered yet, one pairing the key with the output value is registered first.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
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

import java.util.Map;

public class MapRemoveExpressionCreator implements ExpressionCreator {

    private final Value mapValue;
    private final Value keyRemoved;
    private final Value valueRemoved;

    public MapRemoveExpressionCreator(Value mapValue, Value keyRemoved, Value valueRemoved) {
        this.mapValue = mapValue;
        this.keyRemoved = keyRemoved;
        this.valueRemoved = valueRemoved;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {

        Boolean b;
        if ((b = ExpressionCreatorUtil.checkCollectionValueForExpression(mapValue, z3ContextManager)) != null) {
            return b;
        }

        mapValue.changeObjectReturnedUsingReflection(null);

        if (mapValue.getSuggestedContent() != null) {
            CollectionContent collectionContent = (CollectionContent) mapValue.getSuggestedContent();

            // Only the first pair whose key equals keyRemoved is removed.
            Value pairRemoved = collectionContent.getValues().stream().filter(value -> keyRemoved.equals((((PairContent) value.getContent()).getKey())))
                    .findFirst()
                    .orElse(null);

            if (pairRemoved == null) {
                valueRemoved.setIxnevioType(IxnevioType.NULL);
            } else {
                collectionContent.getValues().remove(pairRemoved);
                Value valueRemovedInPair = ((PairContent) pairRemoved.getContent()).getValue();
                valueRemoved.copy(valueRemovedInPair);
            }
        } else {

            SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(mapValue);

            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();
            Context context = z3ContextManager.getContext();

            // The length is lowered before the lookup and on both outcomes below, so the symbolic
            // path always counts the removal as done.
            sequenceValueExpressions.decrementLength();
            Map.Entry<Integer, Value> entryOfPairAlreadyAdded = sequenceValueExpressions.getEntryOfMapIdsValuesByKey(keyRemoved);

            Integer idPair;
            if (entryOfPairAlreadyAdded == null) {
                // An unseen key gets a (keyRemoved, valueRemoved) pair registered, so the id
                // deleted below stands for an entry whose value is the output itself.
                Value pairValue = Value.builder()
                        .ixnevioType(IxnevioType.PAIR)
                        .content(new PairContent(keyRemoved, valueRemoved))
                        .build();
                idPair = z3ContextManager.addCollectionItemValueToMapIdsValues(pairValue, sequenceValueExpressions);
            } else {
                idPair = entryOfPairAlreadyAdded.getKey();
                Value valueRemovedInPair = ((PairContent) entryOfPairAlreadyAdded.getValue().getContent()).getValue();
                // Copy from whichever side already has a uuid
                if (valueRemovedInPair.getUuid() == null) {
                    valueRemovedInPair.copyWithCopySuggestedListener(valueRemoved);
                } else {
                    valueRemoved.copyWithCopySuggestedListener(valueRemovedInPair);
                }

                sequenceValueExpressions.removeId(idPair);
            }
            IntNum intNumPair = context.mkInt(idPair);
            // A fresh sequence constant, named after the map's uuid plus "Empty", is constrained
            // to length 0, which makes it the empty sequence.
            Expr<SeqSort<IntSort>> intSequenceEmpty = z3ContextManager.createZ3Const(mapValue.getUuid() + "Empty", context.mkSeqSort(context.getIntSort()));
            z3ContextManager.addConstraint(context.mkEq(context.mkLength(intSequenceEmpty), context.mkInt(0)));

            // Z3's replace swaps the first occurrence of the id's unit for the empty sequence, so
            // removing id 7 from [3, 7, 9] gives [3, 9].
            SeqExpr<IntSort> newListExpr1 = z3ContextManager.getContext().mkReplace(listExpr1, context.mkUnit(intNumPair), intSequenceEmpty);
            sequenceValueExpressions.setLastExpression(newListExpr1);
        }
        return true;
    }
}
