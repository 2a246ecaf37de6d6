/*
 * Models Set.equals between a set value and another object. An argument that is not a set yields
 * false at once. If both sides have suggested content, equality is decided by comparing their
 * values as hash sets. Otherwise both become Z3 id sequences, and a boolean formula is built
 * requiring equal lengths plus each sequence containing every id registered for the other; that
 * formula is handed to the context manager for the result.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.common.util.TypeUtil;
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
import com.microsoft.z3.IntNum;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqSort;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SetEqualsExpressionCreator implements ExpressionCreator {

    private final Value listValue;
    private final Value objectValue;
    private final Value resultValue;

    public SetEqualsExpressionCreator(Value listValue, Value objectValue, Value resultValue) {
        this.listValue = listValue;
        this.objectValue = objectValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        Boolean checkCondition;
        if ((checkCondition = ExpressionCreatorUtil.checkCollectionValueForExpression(listValue, z3ContextManager)) != null) {
            return checkCondition;
        }
        // The type test runs before the argument's collection check, so a non-set argument is
        // answered false without being examined as a collection.
        if (! TypeUtil.isSetSubType(objectValue.getValueType())) {
            resultValue.setContent(RegularContent.create(false));
            return true;
        }

        if ((checkCondition = ExpressionCreatorUtil.checkCollectionValueForExpression(objectValue, z3ContextManager)) != null) {
            return checkCondition;
        }

        if (listValue.getSuggestedContent() != null && objectValue.getSuggestedContent() != null) {
            CollectionContent collectionContent = (CollectionContent) listValue.getSuggestedContent();
            List<Value> values = collectionContent.getValues();

            CollectionContent collectionContent1 = (CollectionContent) objectValue.getSuggestedContent();
            if (collectionContent1 == null) {
                resultValue.setContent(RegularContent.create(false));
            } else {
                // Hash sets ignore order and duplicates, so [a, b] and [b, a] compare equal.
                Set<Value> set = new HashSet<>(values);
                Set<Value> set1 = new HashSet<>(collectionContent1.getValues());
                resultValue.setContent(RegularContent.create(set.equals(set1)));
            }
        } else {
            Context context = z3ContextManager.getContext();
            // A set with known values starts its sequence from them; a set without them gets a
            // fresh symbolic sequence.
            final SequenceValueExpressions sequenceValueExpressions = listValue.getSuggestedContent() != null
                    ? z3ContextManager.createSequenceValueExpressionsWithFilledValue(listValue)
                    : z3ContextManager.createSequenceValueExpressions(listValue);

            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();

            final SequenceValueExpressions sequenceValueExpressions2;
            if (objectValue.getSuggestedContent() != null) {
                sequenceValueExpressions2 = z3ContextManager.createSequenceValueExpressionsWithFilledValue(objectValue);
            } else {
                sequenceValueExpressions2 = z3ContextManager.createSequenceValueExpressions(objectValue);
            }
            Expr<SeqSort<IntSort>> listExpr2 = sequenceValueExpressions2.getLastExpression();
            // Sharing ids lets an id registered for one set be looked up in the other set's
            // sequence.
            sequenceValueExpressions.shareSameIdsRelated(sequenceValueExpressions2);
            List<Integer> ids2 = sequenceValueExpressions2.getIdsList();
            // The formula joins equal lengths with mutual containment; ids {1, 2} on each side
            // give len1 = len2 and contains(s1,[1]), contains(s1,[2]), contains(s2,[1]),
            // contains(s2,[2]).
            BoolExpr boolExpr = context.mkEq(context.mkLength(listExpr1), context.mkLength(listExpr2));
            for (Integer id2 : ids2) {
                final IntNum intNum = context.mkInt(id2);
                final BoolExpr containsExpr = context.mkContains(listExpr1, context.mkUnit(intNum));
                boolExpr = context.mkAnd(boolExpr, containsExpr);
            }
            final List<Integer> ids1 = sequenceValueExpressions.getIdsList();
            for (Integer id1 : ids1) {
                final IntNum intNum = context.mkInt(id1);
                final BoolExpr containsExpr = context.mkContains(listExpr2, context.mkUnit(intNum));
                boolExpr = context.mkAnd(boolExpr, containsExpr);
            }
            // The formula is attached to resultValue through the manager's result map instead of
            // being asserted as a constraint.
            z3ContextManager.addResultPairToMap(boolExpr, resultValue);
        }
        return true;
    }
}
