/*
 * Applies clear to a collection value. When the shared collection check returns a non-null answer,
 * that answer ends the call before any change. A collection with suggested content has its element
 * list emptied in place. Otherwise the collection's sequence expressions get length zero and a
 * fresh sequence constant as their latest expression, so later operations chain from that
 * constant.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqSort;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class CollectionClearExpressionCreator implements ExpressionCreator {

    private final Value collectionValue;

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        Boolean b;
        // A non-null outcome from the shared check is returned unchanged and skips the clearing
        // below.
        if ((b = ExpressionCreatorUtil.checkCollectionValueForExpression(collectionValue, z3ContextManager)) != null) return b;

        if (collectionValue.getSuggestedContent() != null) {
            CollectionContent collectionContent = (CollectionContent) collectionValue.getSuggestedContent();
            collectionContent.getValues().clear();
        } else {
            SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(collectionValue);
            sequenceValueExpressions.setLength(0);
            Context context = z3ContextManager.getContext();
            // The new constant uses the value's uuid as its name prefix and replaces the previous
            // latest expression, so later operations build on it rather than on the cleared
            // contents.
            Expr<SeqSort<IntSort>> emptySeq = context.mkFreshConst(collectionValue.getUuid(), context.mkSeqSort(context.getIntSort()));
            sequenceValueExpressions.setLastExpression(emptySeq);
        }
        return true;
    }
}
