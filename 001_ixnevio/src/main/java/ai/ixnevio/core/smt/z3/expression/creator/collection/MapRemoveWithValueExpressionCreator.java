/*
 * Models Map.remove(key, value), which removes an entry only when its current value equals the
 * given one, and reports the outcome as a boolean result. The concrete branch edits the suggested
 * list of pairs. The symbolic branch looks up the registered pair by key in the map's Z3 id
 * sequence and, on a match, deletes its id by replacing its unit with an empty sequence. A key
 * with no registered pair yields false and adds no constraint, so this path never assumes the key
 * exists.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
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

public class MapRemoveWithValueExpressionCreator implements ExpressionCreator {

    private final Value mapValue;
    private final Value keyToRemove;
    private final Value valueToRemove;
    /**
     * Receives a boolean content that is true only when a pair was removed.
     */
    private final Value valueReturn;

    public MapRemoveWithValueExpressionCreator(Value mapValue, Value keyToRemove, Value valueToRemove, Value valueReturn) {
        this.mapValue = mapValue;
        this.keyToRemove = keyToRemove;
        this.valueToRemove = valueToRemove;
        this.valueReturn = valueReturn;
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

            Value pairToRemove = collectionContent.getValues().stream().filter(value -> keyToRemove.equals((((PairContent) value.getContent()).getKey())))
                    .findFirst()
                    .orElse(null);

            if (pairToRemove == null) {
                valueReturn.setContent(RegularContent.create(false));
            } else {
                Value valueToRemovedInPair = ((PairContent) pairToRemove.getContent()).getValue();
                // The stored value and the expected one are compared with Value.equals; a
                // different value leaves the list unchanged.
                if (valueToRemovedInPair.equals(valueToRemove)) {
                    collectionContent.getValues().remove(pairToRemove);
                    valueReturn.setContent(RegularContent.create(true));
                } else {
                    valueReturn.setContent(RegularContent.create(false));
                }

            }
        } else {

            SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(mapValue);

            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();

            Context context = z3ContextManager.getContext();


            Map.Entry<Integer, Value> entryOfPairAlreadyAdded = sequenceValueExpressions.getEntryOfMapIdsValuesByKey(keyToRemove);

            if (entryOfPairAlreadyAdded == null) {
                valueReturn.setContent(RegularContent.create(false));
            } else {
                Integer idPair = entryOfPairAlreadyAdded.getKey();
                Value valueToRemoveInPair = ((PairContent) entryOfPairAlreadyAdded.getValue().getContent()).getValue();
                // The id map, the tracked length and the sequence change only on a match, so a
                // false result leaves every symbolic state as it was.
                if (valueToRemoveInPair.equals(valueToRemove)) {
                    sequenceValueExpressions.removeId(idPair);
                    sequenceValueExpressions.decrementLength();
                    IntNum intNumPair = context.mkInt(idPair);
                    // A fresh constant held to length 0 serves as the empty sequence; replacing
                    // the first unit of the id with it deletes that element, so [4, 8] with id 4
                    // becomes [8].
                    Expr<SeqSort<IntSort>> intSequenceEmpty = z3ContextManager.createZ3Const(mapValue.getUuid() + "Empty", context.mkSeqSort(context.getIntSort()));
                    z3ContextManager.addConstraint(context.mkEq(context.mkLength(intSequenceEmpty), context.mkInt(0)));

                    SeqExpr<IntSort> newListExpr1 = z3ContextManager.getContext().mkReplace(listExpr1, context.mkUnit(intNumPair), intSequenceEmpty);
                    sequenceValueExpressions.setLastExpression(newListExpr1);

                    valueReturn.setContent(RegularContent.create(true));
                } else {
                    valueReturn.setContent(RegularContent.create(false));
                }
            }
        }
        return true;
    }
}
