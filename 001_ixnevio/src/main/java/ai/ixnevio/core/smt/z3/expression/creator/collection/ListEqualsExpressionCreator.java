/*
 * Models List.equals(Object) for constraint solving, storing the outcome in resultValue. An
 * argument whose type is not a List subtype gives false at once. When both lists have concrete
 * suggested contents the value lists are compared with java.util.List.equals. Otherwise both are
 * encoded as Z3 integer sequences, and a sequence-equality expression is registered as the source
 * of resultValue.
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
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqSort;

import java.util.List;

public class ListEqualsExpressionCreator implements ExpressionCreator {

    private final Value listValue;
    private final Value objectValue;
    private final Value resultValue;


    public ListEqualsExpressionCreator(Value listValue, Value objectValue, Value resultValue) {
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
        // Rejecting non-list arguments before the second collection check means only list-typed
        // objects have to satisfy it.
        if (!TypeUtil.isListSubType(objectValue.getValueType())) {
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
            if (collectionContent1 == null)
                resultValue.setContent(RegularContent.create(false));
            else {
                // List.equals compares sizes, then each pair of elements in order by Value.equals.
                resultValue.setContent(RegularContent.create(values.equals(collectionContent1.getValues())));
            }
        }
        else {
            Context context = z3ContextManager.getContext();

            SequenceValueExpressions sequenceValueExpressions;
            if (listValue.getSuggestedContent() != null) {
                sequenceValueExpressions = z3ContextManager.createSequenceValueExpressionsWithFilledValue(listValue);
                // From now on the list is held only symbolically, so later creators use its
                // sequence.
                listValue.setSuggestedContent(null);
            }
            else {
                sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(listValue);
            }
            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();

            SequenceValueExpressions sequenceValueExpressions2;
            if (objectValue.getSuggestedContent() != null)
                sequenceValueExpressions2 = z3ContextManager.createSequenceValueExpressionsWithFilledValue(objectValue);
            else
                sequenceValueExpressions2 = z3ContextManager.createSequenceValueExpressions(objectValue);
            Expr<SeqSort<IntSort>> listExpr2 = sequenceValueExpressions2.getLastExpression();

            // Shared id records let equal element ids in the two sequences refer to the same
            // values, which the equality constraint depends on.
            sequenceValueExpressions.shareSameIdsRelated(sequenceValueExpressions2);

            BoolExpr boolExpr = context.mkEq(listExpr1, listExpr2);
            // The equality is not asserted; it is recorded with resultValue so the result can
            // follow from the model.
            z3ContextManager.addResultPairToMap(boolExpr, resultValue);
        }
        return true;
    }
}
