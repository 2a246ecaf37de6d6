/*
 * Models Set.addAll: elements of a source collection are appended to a target set when not already
 * present, and the result is a boolean telling whether anything was added. When both sides have
 * suggested content, the lists are merged directly. Otherwise both collections become Z3 integer
 * sequences of item ids, and each source id whose value the target lacks is concatenated onto the
 * target's sequence. An empty source gives false on either path.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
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

import java.util.List;
import java.util.Set;

public class SetAddAllExpressionCreator implements ExpressionCreator {

    private final Value listValue;
    private final Value valueAdded;
    private final Value valueReturn;

    public SetAddAllExpressionCreator(Value listValue, Value valueAdded, Value valueReturn) {
        this.listValue = listValue;
        this.valueAdded = valueAdded;
        this.valueReturn = valueReturn;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        Boolean checkCondition;
        // Checks both collections; a non-null answer ends creation with that result.
        if ((checkCondition = ExpressionCreatorUtil.checkCollectionValuesForExpression(listValue, valueAdded, z3ContextManager)) != null) {
            return checkCondition;
        }

        listValue.changeObjectReturnedUsingReflection(null);
        // The direct path needs suggested content on both sides; if either is missing, the
        // symbolic path runs.
        if (listValue.getSuggestedContent() != null && valueAdded.getSuggestedContent() != null) {
            CollectionContent collectionContent = (CollectionContent) listValue.getSuggestedContent();
            CollectionContent cc = (CollectionContent) valueAdded.getSuggestedContent();
            List<Value> valuesToBeAdded = cc.getValues();
            if (valuesToBeAdded.isEmpty()) {
                valueReturn.setContent(RegularContent.create(false));
            } else {
                final List<Value> values = collectionContent.getValues();
                boolean anyAdded = false;
                for (Value v : valuesToBeAdded) {
                    // contains relies on Value equality, so values already present are skipped;
                    // adding [a, b] to [a] appends only b and returns true.
                    if (!values.contains(v)) {
                        anyAdded = true;
                        values.add(v);
                    }
                }
                valueReturn.setContent(RegularContent.create(anyAdded));
            }
        } else {
            Context context = z3ContextManager.getContext();
            final SequenceValueExpressions sequenceValueExpressions;
            // A target with known values has them loaded into its sequence and its suggested
            // content cleared, after which the collection is described only by its sequence.
            if (listValue.getSuggestedContent() != null) {
                sequenceValueExpressions = z3ContextManager.createSequenceValueExpressionsWithFilledValue(listValue);
                listValue.setSuggestedContent(null);
            } else {
                sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(listValue);
            }
            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();
            final SequenceValueExpressions sequenceValueExpressions2;
            if (valueAdded.getSuggestedContent() != null) {
                sequenceValueExpressions2 = z3ContextManager.createSequenceValueExpressionsWithFilledValue(valueAdded);
            } else {
                sequenceValueExpressions2 = z3ContextManager.createSequenceValueExpressions(valueAdded);
            }
            // Sharing id registrations lets ids from the source be compared against the target and
            // reused in it.
            sequenceValueExpressions.shareSameIdsRelated(sequenceValueExpressions2);
            int len = sequenceValueExpressions2.getLength();
            if (len == 0) {
                valueReturn.setContent(RegularContent.create(false));
            } else {
                // These are the source ids whose values the target does not hold yet; an empty set
                // means every element is already present, so the result is false.
                Set<Integer> ids = sequenceValueExpressions2.getIdsWithValueNotAlreadyIn(sequenceValueExpressions);
                if (ids.isEmpty()) {
                    valueReturn.setContent(RegularContent.create(false));
                } else {
                    // Length grows by the number of new ids before appending; a target of length 2
                    // plus ids {7, 9} gives length 4 and the sequence target ++ [7] ++ [9].
                    sequenceValueExpressions.incrementLengthByN(ids.size());
                    for (Integer id : ids) {
                        IntNum intNum = context.mkInt(id);
                        SeqExpr<IntSort> newListExpr1 = context.mkConcat(listExpr1, context.mkUnit(intNum));
                        sequenceValueExpressions.setLastExpression(newListExpr1);
                        // listExpr1 follows the growing concatenation, so each id lands after the
                        // previous one.
                        listExpr1 = newListExpr1;
                    }
                    valueReturn.setContent(RegularContent.create(true));
                }
            }
        }
        return true;
    }
}
