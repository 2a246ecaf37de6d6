/*
 * Models list.removeAll(toRemove), which yields both a boolean result and a shrunken list. When
 * both lists have suggested content, the removal is done on the concrete values. Otherwise the
 * list becomes a Z3 integer sequence of element ids, and each removed id is replaced by a
 * length-zero sequence with seq.replace, while the length counter and id map are updated to match.
 * A concrete toRemove yields a concrete boolean. A symbolic toRemove yields a formula comparing
 * lengths before and after, which is registered as the result.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqExpr;
import com.microsoft.z3.SeqSort;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * For example with list.removeAll(toRemove);
 * if El in toRemove, there is El in list,
 * then we should represent in SMT:
 * + a boolean result like list.length != list.length'
 */
public class CollectionRemoveAllExpressionCreator implements ExpressionCreator {

    private final Value listValue;

    private final Value valueToRemove;

    private final Value valueReturn;

    public CollectionRemoveAllExpressionCreator(Value listValue, Value valueToRemove, Value valueReturn) {
        this.listValue = listValue;
        this.valueToRemove = valueToRemove;
        this.valueReturn = valueReturn;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        Boolean checkCondition;
        // Both values go through the two-collection check, and a non-null verdict ends the method
        // with that result.
        if ((checkCondition = ExpressionCreatorUtil.checkCollectionValuesForExpression(listValue, valueToRemove, z3ContextManager)) != null)
            return checkCondition;

        listValue.changeObjectReturnedUsingReflection(null);

        if (listValue.getSuggestedContent() != null && valueToRemove.getSuggestedContent() != null) {
            CollectionContent collectionContent = (CollectionContent) listValue.getSuggestedContent();
            CollectionContent cc = (CollectionContent) valueToRemove.getSuggestedContent();

            List<Value> valuesToBeRemoved = cc.getValues();
            int len = collectionContent.getValues().size();
            if (!valuesToBeRemoved.isEmpty()) {
                // List.removeAll drops every element equal to any value in the argument, including
                // duplicates.
                collectionContent.getValues().removeAll(valuesToBeRemoved);

                // Comparing sizes gives the result. For example, [a, b, c] minus [b, d] leaves
                // size 2 < 3, so the result is true.
                if (collectionContent.getValues().size() < len) {
                    valueReturn.setContent(RegularContent.create(true));

                    return true;
                }
            }
            // Reached when toRemove is empty or none of its values were present.
            valueReturn.setContent(RegularContent.create(false));
        } else {
            Context context = z3ContextManager.getContext();
            
            SequenceValueExpressions sequenceValueExpressions;
            if (listValue.getSuggestedContent() != null) {
                // A concrete list is turned into a sequence seeded with its values, and its
                // suggested content is then dropped so later creators treat it as symbolic.
                sequenceValueExpressions = z3ContextManager.createSequenceValueExpressionsWithFilledValue(listValue);
                listValue.setSuggestedContent(null);
            } else {
                sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(listValue);
            }
            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();

            if (valueToRemove.getSuggestedContent() != null) {
                CollectionContent cc = (CollectionContent) valueToRemove.getSuggestedContent();

                List<Value> listToBeRemoved = cc.getValues();
                // Removing an empty collection changes nothing, so false is set and no constraint
                // is added.
                if (listToBeRemoved.isEmpty()) {
                    valueReturn.setContent(RegularContent.create(false));
                    return true;
                }

                boolean anythingRemoved = false;
                for (Value v: listToBeRemoved) {
                    // Matching is by value, and only the first matching id is removed for each
                    // value in toRemove.
                    Map.Entry<Integer, Value> entryOfPairAlreadyAdded = sequenceValueExpressions.getFirstEntryFromMapIdsValuesByValue(v);
                    if (entryOfPairAlreadyAdded != null) {
                        anythingRemoved = true;

                        Integer idValuePair = entryOfPairAlreadyAdded.getKey();

                        sequenceValueExpressions.decrementLength();
                        // Drop the removed id so later lookups by value no longer find it.
                        sequenceValueExpressions.removeId(idValuePair);

                        // Replace the element's id in the sequence with an empty sequence
                        Expr<SeqSort<IntSort>> intSequenceEmpty = z3ContextManager.createZ3Const(listValue.getUuid() + "Empty", context.mkSeqSort(context.getIntSort()));
                        // The zero-length constraint makes the replacement below delete the
                        // element instead of substituting something.
                        z3ContextManager.addConstraint(context.mkEq(context.mkLength(intSequenceEmpty), context.mkInt(0)));

                        IntNum intNumPair = context.mkInt(idValuePair);
                        // For example, with ids {4: a, 7: b} and toRemove [b], unit(7) is replaced
                        // by the empty sequence and the tracked length drops by 1.
                        SeqExpr<IntSort> newListExpr1 = z3ContextManager.getContext().mkReplace(listExpr1, context.mkUnit(intNumPair), intSequenceEmpty);

                        sequenceValueExpressions.setLastExpression(newListExpr1);
                        // Each later removal builds on the expression produced by the previous
                        // one.
                        listExpr1 = sequenceValueExpressions.getLastExpression();
                    }
                }
                // The result is a concrete boolean, fixed by whether any value matched, not a
                // solver formula.
                if (anythingRemoved)
                    valueReturn.setContent(RegularContent.create(true));
                else
                    valueReturn.setContent(RegularContent.create(false));

            } else {
                SequenceValueExpressions sequenceValueExpressions2 = z3ContextManager.createSequenceValueExpressions(valueToRemove);

                // Ids whose values appear in both lists are the only ones removed. An empty set
                // means nothing can be removed, so the result is false.
                Set<Integer> commonIds = sequenceValueExpressions.findCommonIdsBasedOnValue(sequenceValueExpressions2);

                if (commonIds.isEmpty()) {
                    valueReturn.setContent(RegularContent.create(false));
                    return true;
                }
                Expr<SeqSort<IntSort>> intSequenceEmpty = z3ContextManager.createZ3Const(listValue.getUuid() + "Empty", context.mkSeqSort(context.getIntSort()));
                z3ContextManager.addConstraint(context.mkEq(context.mkLength(intSequenceEmpty), context.mkInt(0)));

                // The length is captured before any replacement so it can be compared with the
                // length afterwards.
                IntExpr intExpr = context.mkLength(listExpr1);
                // seq.replace substitutes only the first occurrence of its pattern, so each common
                // id is removed on its own.
                SeqExpr<IntSort> newListExpr1 = null;
                for (Integer cid : commonIds) {
                    newListExpr1 = context.mkReplace(listExpr1, context.mkUnit(context.mkInt(cid)), intSequenceEmpty);
                    listExpr1 = newListExpr1;
                }

                // commonIds is non-empty here, so the loop has run at least once and newListExpr1
                // is set.
                IntExpr intExpr2 = context.mkLength(newListExpr1);

                // For example, with common ids {2, 5} the result is length(original) !=
                // length(replace(replace(original, [2], empty), [5], empty)).
                BoolExpr equalExpr = context.mkNot(context.mkEq(intExpr, intExpr2));
                z3ContextManager.addResultPairToMap(equalExpr, valueReturn);

                // The tracked length and the id map are updated to match the removed ids, so later
                // creators see the shorter list.
                sequenceValueExpressions.decrementLengthByN(commonIds.size());

                for (Integer cid : commonIds) {
                    sequenceValueExpressions.removeId(cid);
                }
                sequenceValueExpressions.setLastExpression(newListExpr1);

                // Sharing ids keeps the remaining elements of both sequences resolvable by the
                // same id values.
                sequenceValueExpressions.shareSameIdsRelated(sequenceValueExpressions2);
            }

        }
        return true;
    }
}
