/*
 * Computes addAll on a collection that is not a set. When the shared check over both values
 * returns a non-null answer, that answer ends the call, and a null added value makes create return
 * false. When both values have suggested content, the added elements are appended to the list's
 * element list: an empty addition gives false, a list that throws UnsupportedOperationException
 * turns the result into an exception value, and otherwise the result is true. Otherwise both sides
 * become sequence expressions; the list's latest expression becomes the concatenation of the two
 * and its length grows by the added length.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqExpr;
import com.microsoft.z3.SeqSort;

import java.util.List;

import lombok.AllArgsConstructor;

// addAll
@AllArgsConstructor
public class CollectionExceptSetAddAllExpressionCreator implements ExpressionCreator {

    private final Value listValue;
    private final Value valueAdded;
    private final Value valueReturn;

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {

        Boolean b;
        if ((b = ExpressionCreatorUtil.checkCollectionValuesForExpression(listValue, valueAdded, z3ContextManager)) != null) return b;

        if (valueAdded == null) return false;

        listValue.changeObjectReturnedUsingReflection(null);

        if (listValue.getSuggestedContent() != null && valueAdded.getSuggestedContent() != null) {
            CollectionContent collectionContent = (CollectionContent) listValue.getSuggestedContent();
            CollectionContent cc = (CollectionContent) valueAdded.getSuggestedContent();
            //this content must be valueAdded
            List<Value> valuesToBeAdded = cc.getValues();
            if (valuesToBeAdded.isEmpty()) {
                // As with Java's addAll, adding nothing leaves the list unchanged and reports
                // false.
                valueReturn.setContent(RegularContent.create(false));
                return true;
            } else {
                // Elements are appended in order and duplicates are kept. An unmodifiable list
                // throws, and the result becomes that exception value, as for a single add.
                try {
                    collectionContent.getValues().addAll(valuesToBeAdded);
                } catch (UnsupportedOperationException ex) {
                    // The result becomes an EXCEPTION value carrying the exception's canonical
                    // class name, and the list keeps its previous elements.
                    valueReturn.copy(new Value(IxnevioType.EXCEPTION, ex.getClass().getCanonicalName()));
                    return true;
                }
                valueReturn.setContent(RegularContent.create(true));
                return true;
            }
        } else {
            Context context = z3ContextManager.getContext();

            SequenceValueExpressions sequenceValueExpressions;
            if (listValue.getSuggestedContent() != null) {
                sequenceValueExpressions = z3ContextManager.createSequenceValueExpressionsWithFilledValue(listValue);
                // Clearing the suggested content once the list is converted sends later creators
                // that test it down the expression path.
                listValue.setSuggestedContent(null);
            } else {
                sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(listValue);
            }
            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();

            SequenceValueExpressions sequenceValueExpressions2;
            if (valueAdded.getSuggestedContent() != null) {
                sequenceValueExpressions2 = z3ContextManager.createSequenceValueExpressionsWithFilledValue(valueAdded);
            } else {
                sequenceValueExpressions2 = z3ContextManager.createSequenceValueExpressions(valueAdded);
            }
            Expr<SeqSort<IntSort>> listExpr2 = sequenceValueExpressions2.getLastExpression();

            // This length serves both to detect the known empty case and to grow the list's own
            // length.
            int len = sequenceValueExpressions2.getLength();

            // A known empty added sequence leaves the list expression and its length untouched.
            if (len == 0 && valueAdded.getSuggestedContent() != null) {
                valueReturn.setContent(RegularContent.create(false));
                return true;
            }

            //update
            sequenceValueExpressions.incrementLengthByN(len);
            SeqExpr<IntSort> newListExpr = context.mkConcat(listExpr1, listExpr2);
            sequenceValueExpressions.setLastExpression(newListExpr);
            sequenceValueExpressions.shareSameIdsRelated(sequenceValueExpressions2);

            // The symbolic path always reports true, because an added collection without known
            // content is not assumed to be empty.
            valueReturn.setContent(RegularContent.create(true));
        }

        return true;
    }
}
