/*
 * Gives the size of a collection, after the shared collection check. With suggested content the
 * result is the concrete count of values. Otherwise it is the Z3 length of the collection's last
 * sequence expression, paired with the result value.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqSort;

public class CollectionSizeExpressionCreator implements ExpressionCreator {

    private final Value listValue;

    private final Value resultValue;

    public CollectionSizeExpressionCreator(Value listValue, Value resultValue) {
        this.listValue = listValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        Boolean b;
        // A non-null verdict from the check is returned unchanged.
        if ((b = ExpressionCreatorUtil.checkCollectionValueForExpression(listValue, z3ContextManager)) != null)
            return b;

        if (listValue.getSuggestedContent() != null) {
            CollectionContent collectionContent = (CollectionContent) listValue.getSuggestedContent();

            int size = collectionContent.getValues().size();

            // For example, concrete values [a, b, c] give the integer content 3.
            resultValue.setContent(RegularContent.create(size));
        } else {
            SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(listValue);
            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();
            // Measuring the last expression includes any removals or additions already recorded on
            // the sequence.
            IntExpr intExpr = z3ContextManager.getContext().mkLength(listExpr1);

            // The length is registered as a result pair, not constrained, so the solver is free to
            // pick its value.
            z3ContextManager.addResultPairToMap(intExpr, resultValue);
        }
        return true;
    }
}
