/*
 * Decides whether a map equals another object and sets resultValue to a constant or to a Z3
 * constraint. An object whose type is not a map subtype gives false at once. When both sides have
 * suggested content, their entries are compared as sets. Otherwise both sides become integer-id
 * sequences, and the constraint requires equal lengths plus every id of each side appearing in the
 * other.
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

public class MapEqualsExpressionCreator implements ExpressionCreator {

    private final Value mapValue;
    private final Value objectValue;
    private final Value resultValue;

    public MapEqualsExpressionCreator(Value mapValue, Value objectValue, Value resultValue) {
        this.mapValue = mapValue;
        this.objectValue = objectValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        Boolean checkCondition;
        if ((checkCondition = ExpressionCreatorUtil.checkCollectionValueForExpression(mapValue, z3ContextManager)) != null)
            return checkCondition;
        // Type is checked before validating objectValue as a collection, so a non-map argument
        // never reaches that check.
        if(!TypeUtil.isMapSubType(objectValue.getValueType())) {
            resultValue.setContent(RegularContent.create(false));
            return true;
        }
        // A non-null answer from the utility ends creation at once with that answer.
        if ((checkCondition = ExpressionCreatorUtil.checkCollectionValueForExpression(objectValue, z3ContextManager)) != null)
            return checkCondition;

        if(mapValue.getSuggestedContent() != null && objectValue.getSuggestedContent() != null) {
            CollectionContent collectionContent = (CollectionContent) mapValue.getSuggestedContent();
            List<Value> values = collectionContent.getValues();
            CollectionContent objectCollectionContent = (CollectionContent) objectValue.getSuggestedContent();
            if(objectCollectionContent == null) {
                resultValue.setContent(RegularContent.create(false));
            } else {
                // Set comparison ignores entry order and duplicates and depends on Value's equals
                // and hashCode. For example, [a, b] and [b, a] are equal.
                Set<Value> mapValueSet = new HashSet<>(values);
                Set<Value> objectValueSet = new HashSet<>(objectCollectionContent.getValues());
                resultValue.setContent(RegularContent.create(mapValueSet.equals(objectValueSet)));
            }
        } else {
            Context context = z3ContextManager.getContext();
            SequenceValueExpressions sequenceValueExpressions;
            // A filled map is converted into sequence expressions, and its suggested content is
            // then cleared so it is no longer taken as filled; objectValue's suggested content is
            // left in place.
            if(mapValue.getSuggestedContent() != null) {
                sequenceValueExpressions = z3ContextManager.createSequenceValueExpressionsWithFilledValue(mapValue);
                mapValue.setSuggestedContent(null);
            } else {
                sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(mapValue);
            }

            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();
            SequenceValueExpressions sequenceValueExpressions2;
            if(objectValue.getSuggestedContent() != null) {
                sequenceValueExpressions2 = z3ContextManager.createSequenceValueExpressionsWithFilledValue(objectValue);
            } else {
                sequenceValueExpressions2 = z3ContextManager.createSequenceValueExpressions(objectValue);
            }
            Expr<SeqSort<IntSort>> listExpr2 = sequenceValueExpressions2.getLastExpression();
            // Both id lists are read only after this call, so they reflect whatever it links
            // between the two sequences.
            sequenceValueExpressions.shareSameIdsRelated(sequenceValueExpressions2);

            List<Integer> ids2 = sequenceValueExpressions2.getIdsList();
            // Example: map ids [1, 2] and other ids [3, 4] give len1==len2 ∧ l1 contains [3] ∧ l1
            // contains [4] ∧ l2 contains [1] ∧ l2 contains [2].
            BoolExpr boolExpr = context.mkEq(context.mkLength(listExpr1), context.mkLength(listExpr2));
            for(Integer id2 : ids2) {
                IntNum intNum = context.mkInt(id2);
                BoolExpr containsExpr = context.mkContains(listExpr1, context.mkUnit(intNum));
                boolExpr = context.mkAnd(boolExpr, containsExpr);
            }
            List<Integer> ids1 = sequenceValueExpressions.getIdsList();
            for(Integer id1 : ids1) {
                IntNum intNum = context.mkInt(id1);
                BoolExpr containsExpr = context.mkContains(listExpr2, context.mkUnit(intNum));
                boolExpr = context.mkAnd(boolExpr, containsExpr);
            }
            // The conjunction becomes resultValue's constraint instead of a fixed content.
            z3ContextManager.addResultPairToMap(boolExpr, resultValue);
        }
        return true;
    }
}
