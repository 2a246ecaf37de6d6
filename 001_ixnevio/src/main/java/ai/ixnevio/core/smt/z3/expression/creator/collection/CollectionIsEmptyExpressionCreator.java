/*
 * Gives the result of an emptiness check on a collection. After the shared collection check, a
 * collection with suggested content gets a concrete boolean from its value list. Otherwise the
 * collection's Z3 sequence is used to build the formula length == 0, and that formula is paired
 * with the result value.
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
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqSort;

public class CollectionIsEmptyExpressionCreator implements ExpressionCreator {

    private final Value collectionValue;

    private final Value resultValue;

    public CollectionIsEmptyExpressionCreator(Value collectionValue, Value resultValue) {
        this.collectionValue = collectionValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        Boolean b;
        // A non-null verdict from the check is returned as is, skipping both branches.
        if ((b = ExpressionCreatorUtil.checkCollectionValueForExpression(collectionValue, z3ContextManager)) != null)
            return b;

        if (collectionValue.getSuggestedContent() != null) {
            CollectionContent collectionContent = (CollectionContent) collectionValue.getSuggestedContent();

            // For example, concrete values [a] give false and [] gives true.
            boolean isEmpty = collectionContent.getValues().isEmpty();

            resultValue.setContent(RegularContent.create(isEmpty));
        } else {
            SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(collectionValue);
            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();
            Context context = z3ContextManager.getContext();
            IntExpr intExpr = context.mkLength(listExpr1);
            // Only the last expression of the sequence is measured, so operations already applied
            // to the collection are counted.
            BoolExpr boolExpr = context.mkEq(intExpr, context.mkInt(0));

            // The formula is registered as a result pair rather than asserted as a constraint, so
            // the solver may still make it either true or false.
            z3ContextManager.addResultPairToMap(boolExpr, resultValue);
        }
        return true;
    }
}
