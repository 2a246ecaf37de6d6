/*
 * Models a queue poll on a collection value, either directly or as Z3 sequence constraints. With
 * suggested content, the head is removed from the list and copied into the result, or an exception
 * value is stored when the list is empty. Otherwise the head of the symbolic integer sequence of
 * item ids is either pinned to a new pair (index 0, result) or read from the pair already
 * registered at index 0, and the sequence is then rewritten without that id. The symbolic path
 * depends on how long the solver makes the sequence, so create flags a further check and
 * addConstraintsForSecondCheck compares the model's length with the count kept here.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.Model;
import com.microsoft.z3.SeqExpr;
import com.microsoft.z3.SeqSort;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueuePollExpressionCreator implements MoreCheckExpressionCreator {

    private final Value listValue;
    private final Value resultValue;
    /**
     * Set only on the symbolic path; it stays false when the result came from suggested content,
     * so no further check is requested then.
     */
    private boolean isNecessaryMoreCheck;
    /**
     * Number of elements the symbolic path expects before the poll; an empty sequence starts at 0
     * and becomes 1 once the head pair is created.
     */
    private int lastLength = 0;
    /**
     * The sequence as it was before the head was removed, kept so addConstraintsForSecondCheck can
     * evaluate it against a model.
     */
    private Expr<SeqSort<IntSort>> lastExpression = null;

    public QueuePollExpressionCreator(Value listValue, Value resultValue) {
        this.listValue = listValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        Boolean b;
        // A non-null answer from the collection check ends creation with that result, leaving the
        // collection untouched.
        if ((b = ExpressionCreatorUtil.checkCollectionValueForExpression(listValue, z3ContextManager)) != null) {
            return b;
        }
        listValue.changeObjectReturnedUsingReflection(null);
        if (listValue.getSuggestedContent() != null) {
            CollectionContent collectionContent = (CollectionContent) listValue.getSuggestedContent();
            final int len = collectionContent.getValues().size();
            if (len == 0) {
                // raise an exception
                Value v = new Value(IxnevioType.EXCEPTION, "java.util.NoSuchElementException");
                // The result takes the exception type and class name instead of an element value.
                resultValue.copy(v);
            } else {
                // remove(0) shortens the suggested list itself, so later operations on this value
                // see the queue without its head.
                final Value returnValue = collectionContent.getValues().remove(0);
                resultValue.copy(returnValue);
            }
        } else {
            final SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(listValue);
            lastExpression = sequenceValueExpressions.getLastExpression();

            Context context = z3ContextManager.getContext();
            // Position 0 is the head, used both to create a new pair and to look up an existing
            // one.
            final Value indexValue = ValueCreator.createValueIntZero();

            this.lastLength = sequenceValueExpressions.getLength();
            this.isNecessaryMoreCheck = true;
            Integer idValuePair;
            // With no element known, a fresh pair (0, resultValue) is registered and its id is
            // pinned as the first element; for an unknown queue this forces length > 0 and
            // nth(seq, 0) = id.
            if (this.lastLength == 0) {
                Value pairValue = Value.builder()
                        .ixnevioType(IxnevioType.PAIR)
                        .content(new PairContent(indexValue, resultValue))
                        .build();
                idValuePair = z3ContextManager.addCollectionItemValueToMapIdsValues(pairValue, sequenceValueExpressions);
                final IntNum intNumPair = context.mkInt(idValuePair);

                final IntNum indexExpression = context.mkInt(0);
                z3ContextManager.addConstraint(context.mkLt(indexExpression, context.mkLength(lastExpression)));
                final Expr<IntSort> intSortExpr = context.mkNth(lastExpression, indexExpression);
                z3ContextManager.addConstraint(context.mkEq(intSortExpr, intNumPair));
                // Counts the new head so lastLength matches the sequence as it stood before the
                // poll.
                this.lastLength++;
            } else {
                Map.Entry<Integer, Value> entryOfPairAlreadyAdded =
                        sequenceValueExpressions.getEntryOfMapIdsValuesByKey(indexValue);
                // Without a pair registered at index 0 the head cannot be identified, so creation
                // reports failure.
                if (entryOfPairAlreadyAdded == null) {
                    return false;
                }

                idValuePair = entryOfPairAlreadyAdded.getKey();
                Value valueInPair = ((PairContent)entryOfPairAlreadyAdded.getValue().getContent()).getValue();

                resultValue.copyWithCopySuggestedListener(valueInPair);
                // The tracked length drops by one because the head leaves the queue, while
                // lastLength keeps the pre-poll count.
                sequenceValueExpressions.decrementLength();
            }
            Expr<SeqSort<IntSort>> intSequenceEmpty = context.mkExtract(lastExpression, context.mkInt(0), context.mkInt(0));
            final IntNum intNumPair = context.mkInt(idValuePair);
            // Z3 replace rewrites only the first occurrence of the unit, which is the head id. It
            // is replaced with the empty sequence (a length-0 extract).
            SeqExpr<IntSort> newListExpr1 =
                    z3ContextManager.getContext().mkReplace(lastExpression, context.mkUnit(intNumPair), intSequenceEmpty);
            // Later operations on this collection start from the shortened sequence.
            sequenceValueExpressions.setLastExpression(newListExpr1);
        }
        return true;
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return isNecessaryMoreCheck;
    }

    @Override
    public void addConstraintsForSecondCheck(Z3ContextManager z3ContextManager, Model model) {
        final SequenceValueExpressions sequenceValueExpressionsOriginal =
                z3ContextManager.createSequenceValueExpressions(listValue);
        // Evaluation works on a copy under a distinct uuid. It is built on the pre-poll expression
        // lastExpression, and sharing ids with the original's expressions lets it resolve the ids
        // registered for listValue.
        Value copy = listValue.copy();
        copy.setUuid(copy.getUuid() + "copy");
        SequenceValueExpressions sequenceValueExpressions = new SequenceValueExpressions(copy, lastExpression, lastExpression);
        sequenceValueExpressions.shareSameIdsRelated(sequenceValueExpressionsOriginal);
        z3ContextManager.evaluateCollection(model, new ArrayList<>(), sequenceValueExpressions);
        CollectionContent collectionContent = (CollectionContent) copy.getSuggestedContent();
        List<Value> values = collectionContent.getValues();
        // If the model's sequence holds a different number of elements than counted, the result is
        // marked unsolvable; for example, the solver choosing length 3 while one element was
        // counted.
        if (values.size() != this.lastLength) {
            z3ContextManager.makeUnsolvable(resultValue);
        }
    }

    @Override
    public void addConstraintsForThirdCheck(Z3ContextManager z3ContextManager, Model model) {
        // A third check always marks the result unsolvable, whatever the model.
        z3ContextManager.makeUnsolvable(resultValue);
    }


}
