/*
 * Computes containsAll between a collection value and a second collection. When the shared check
 * over both values returns a non-null answer, that answer ends the call. When both values have
 * suggested content, Java's containsAll on their element lists gives a concrete boolean. Otherwise
 * each side becomes sequence expressions: filled content is converted, and unfilled content is
 * symbolic. A universally quantified formula, stating that every element of the second sequence
 * occurs in the first, is then registered as the condition for the result.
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

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class CollectionContainsAllExpressionCreator implements ExpressionCreator {

    private final Value listValue;
    private final Value containsValue;
    private final Value resultValue;

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        Boolean b;
        // Returns the shared check's answer as is when it gives one, before any content is read.
        if ((b = ExpressionCreatorUtil.checkCollectionValuesForExpression(listValue, containsValue, z3ContextManager)) != null) return b;

        if (listValue.getSuggestedContent() != null && containsValue.getSuggestedContent() != null) {
            CollectionContent collectionContent = (CollectionContent) listValue.getSuggestedContent();
            CollectionContent cc = (CollectionContent) containsValue.getSuggestedContent();
            boolean contains;
            // Order and repetition are ignored here: [1, 1, 2] contains all of [2, 1] as well as
            // all of [1, 1].
            contains = collectionContent.getValues().containsAll(cc.getValues());
            resultValue.setContent(RegularContent.create(contains));
            return true;
        } else {
            Context context = z3ContextManager.getContext();

            SequenceValueExpressions sequenceValueExpressions;
            if (listValue.getSuggestedContent() != null) {
                sequenceValueExpressions = z3ContextManager.createSequenceValueExpressionsWithFilledValue(listValue);
                // Once the list has been converted, its suggested content is cleared, so the
                // creators here that test suggested content take the expression path for it.
                listValue.setSuggestedContent(null);
            } else {
                sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(listValue);
            }
            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();
            SequenceValueExpressions sequenceValueExpressions2;
            if (containsValue.getSuggestedContent() != null) {
                sequenceValueExpressions2 = z3ContextManager.createSequenceValueExpressionsWithFilledValue(containsValue);
            } else {
                sequenceValueExpressions2 = z3ContextManager.createSequenceValueExpressions(containsValue);
            }

            Expr<SeqSort<IntSort>> listExpr2 = sequenceValueExpressions2.getLastExpression();
            sequenceValueExpressions2.shareSameIdsRelated(sequenceValueExpressions);
            // Every element of listExpr2 must occur somewhere in listExpr1, in any order or
            // position. For example, [1, 2, 3] contains all of [3, 1].
            IntExpr index = context.mkIntConst("containsAllIndex");
            // Restricting the index to 0 through length minus one keeps mkAt within the second
            // sequence; when that sequence is empty, the implication holds vacuously and the
            // formula is true.
            BoolExpr inRange = context.mkAnd(context.mkGe(index, context.mkInt(0)), context.mkLt(index, context.mkLength(listExpr2)));
            // The one-element subsequence at each index must occur in the first sequence. The
            // quantifier has weight 1 and no patterns or ids.
            BoolExpr containsExpr = context.mkForall(new Expr[]{index},
                    context.mkImplies(inRange, context.mkContains(listExpr1, context.mkAt(listExpr2, index))), 1, null, null, null, null);
            z3ContextManager.addResultPairToMap(containsExpr, resultValue);
        }
        return true;
    }
}
