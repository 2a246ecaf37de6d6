/*
 * Applies putAll of one map value onto another. When both maps have suggested pairs, the merge
 * works on those lists: a pair whose key is already present overwrites that pair's value, and the
 * rest are appended. Otherwise the merge is expressed on the Z3 integer sequences of pair ids. Ids
 * reported as having an existing key are cut out of the receiving map, and the ids reported for
 * adding are appended. The receiving map's length and id bookkeeping are updated to match.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqExpr;
import com.microsoft.z3.SeqSort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapPutAllExpressionCreator implements ExpressionCreator {
    private final Value mapValue;
    private final Value mapAdded;

    public MapPutAllExpressionCreator(Value mapValue, Value mapAdded) {
        this.mapValue = mapValue;
        this.mapAdded = mapAdded;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        Boolean checkCondition;
        if ((checkCondition = ExpressionCreatorUtil
                .checkCollectionValuesForExpression(mapValue, mapAdded, z3ContextManager)) != null) {
            return checkCondition;
        }
        // The map's contents change below, so it no longer keeps the object obtained by
        // reflection.
        mapValue.changeObjectReturnedUsingReflection(null);
        if (mapValue.getSuggestedContent() != null && mapAdded.getSuggestedContent() != null) {
            var collectionContent = (CollectionContent) mapValue.getSuggestedContent();
            var cc = (CollectionContent) mapAdded.getSuggestedContent();
            List<Value> valuesToBeAdded = cc.getValues();
            if (!valuesToBeAdded.isEmpty()) {
                // Key lookup goes through this HashMap, so matching depends on Value's equals and
                // hashCode.
                Map<Value, Value> origMap = new HashMap<>();
                //USE WHEN MAP CONTAINS THE VALUE WITH THE SAME KEY - THOSE VALUES ARE NOT TO BE ADDED
                for (Value v : collectionContent.getValues()) {
                    PairContent pc = (PairContent) v.getContent();
                    origMap.put(pc.getKey(), v);
                }
                List<Value> notInOrig = new ArrayList<>();
                for (Value v : valuesToBeAdded) {
                    PairContent pc = (PairContent) v.getContent();
                    if (origMap.containsKey(pc.getKey())) {
                        Value v0 = origMap.get(pc.getKey());
                        var pc0 = (PairContent) v0.getContent();
                        // The existing pair keeps its place in the list and only takes the new
                        // value.
                        pc0.setValue(pc.getValue());
                    } else {
                        notInOrig.add(v);
                    }
                }
                // New pairs are appended after the original ones, in the added map's order.
                collectionContent.getValues().addAll(notInOrig);
            }
        } else {
            //THIS PORTION OF CODE IS FOR AUTOMATIC Z3 MAP GENERATION
            Context context = z3ContextManager.getContext();
            SequenceValueExpressions sequenceValueExpressions;
            // A map with concrete pairs is turned into a filled sequence and its suggested content
            // is cleared, so from here on only the sequence describes it.
            if (mapValue.getSuggestedContent() != null) {
                sequenceValueExpressions =
                        z3ContextManager.createSequenceValueExpressionsWithFilledValue(mapValue);
                mapValue.setSuggestedContent(null);
            } else {
                sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(mapValue);
            }
            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();
            SequenceValueExpressions sequenceValueExpressions2;
            if (mapAdded.getSuggestedContent() != null) {
                sequenceValueExpressions2 =
                        z3ContextManager.createSequenceValueExpressionsWithFilledValue(mapAdded);
            } else {
                sequenceValueExpressions2 = z3ContextManager.createSequenceValueExpressions(mapAdded);
            }
            Expr<SeqSort<IntSort>> listExpr2 = sequenceValueExpressions2.getLastExpression();
            sequenceValueExpressions.shareSameIdsRelated(sequenceValueExpressions2);
            // A tracked length of zero skips the id matching, and the whole added sequence is
            // appended instead.
            int len = sequenceValueExpressions2.getLength();

            if (len != 0) {
                // Index 0 holds ids to take out of this map's sequence; index 1 holds ids from the
                // added map to append.
                List<Set<Integer>> listSpecialSet = sequenceValueExpressions.findIdsWithExistingKey(sequenceValueExpressions2);

                Set<Integer> existingKeySet = listSpecialSet.get(0);
                Set<Integer> toAddSet = listSpecialSet.get(1);
                if (!existingKeySet.isEmpty()) {
                    Expr<SeqSort<IntSort>> intSequenceEmpty = z3ContextManager.createZ3Const(mapValue.getUuid() + "Empty",
                            context.mkSeqSort(context.getIntSort()));
                    // The empty sequence constant is forced to length zero, so replacing a unit id
                    // with it deletes that id from the sequence.
                    z3ContextManager.addConstraint(context.mkEq(context.mkLength(intSequenceEmpty), context.mkInt(0)));
                    // mkReplace substitutes only the first occurrence of its pattern, so each id is
                    // removed on its own. Length and id bookkeeping are reduced by the same count to
                    // stay in step with the expression.
                    SeqExpr<IntSort> newListExpr1 = null;
                    for (Integer id : existingKeySet) {
                        newListExpr1 = context.mkReplace(listExpr1, context.mkUnit(context.mkInt(id)), intSequenceEmpty);
                        listExpr1 = newListExpr1;
                    }
                    // Example: with ids {3, 7} in the set, two replacements are chained, the
                    // length drops by 2, and both ids leave this map's bookkeeping.
                    sequenceValueExpressions.decrementLengthByN(existingKeySet.size());
                    for (Integer id : existingKeySet) {
                        sequenceValueExpressions.removeId(id);
                    }
                    // The set is non-empty here, so newListExpr1 holds the last chained
                    // replacement.
                    sequenceValueExpressions.setLastExpression(newListExpr1);
                    listExpr1 = sequenceValueExpressions.getLastExpression();
                }
                if (!toAddSet.isEmpty()) {
                    // Builds a sequence of the ids to add, named from both uuids, and concatenates
                    // it after the remaining ids.
                    Expr<SeqSort<IntSort>> listExprToAdd = z3ContextManager.createExprSequenceWithGivenValues(toAddSet,
                            mapValue.getUuid() + "-" + mapAdded.getUuid() + "-Add");
                    SeqExpr<IntSort> newListExpr = context.mkConcat(listExpr1, listExprToAdd);
                    sequenceValueExpressions.incrementLengthByN(toAddSet.size());
                    for (Integer id : toAddSet) {
                        // Each appended id brings its pair value from the added map's current id
                        // map.
                        sequenceValueExpressions.addNewValue(id, sequenceValueExpressions2.getMapIdsValuesCurrent().get(id));
                    }
                    sequenceValueExpressions.setLastExpression(newListExpr);
                }
            } else {
                SeqExpr<IntSort> newListExpr = context.mkConcat(listExpr1, listExpr2);
                sequenceValueExpressions.setLastExpression(newListExpr);
            }
        }
        return true;
    }
}
