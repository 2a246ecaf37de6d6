/*
 * Models List.add(int, E) for constraint solving. A concrete list with a known index is changed in
 * place, and an out-of-range index stores an IndexOutOfBoundsException value in valueReturn.
 * Otherwise the element is registered as an index/value pair under a fresh integer id, and the
 * list sequence is rebuilt with that id inserted as a one-element sequence at the symbolic index.
 * Solver constraints keep the index between zero and the current length.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqExpr;
import com.microsoft.z3.SeqSort;

public class ListAddWithIndexExpressionCreator implements ExpressionCreator {

    private final Value listValue;
    private final Value valueIndex;
    private final Value valueAdded;
    private final Value valueReturn;


    public ListAddWithIndexExpressionCreator(Value listValue, Value valueIndex, Value valueAdded, Value valueReturn) {
        this.listValue = listValue;
        this.valueIndex = valueIndex;
        this.valueAdded = valueAdded;
        this.valueReturn = valueReturn;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {

        Boolean checkCondition;
        // Only the list goes through the shared collection check here; the added element may be of
        // any kind.
        if ((checkCondition = ExpressionCreatorUtil.checkCollectionValueForExpression(listValue, z3ContextManager)) != null) {
            return checkCondition;
        }
        if (InstructionHandlerUtil.isInvalidIndexValue(valueIndex)) {
            return false;
        }

        listValue.changeObjectReturnedUsingReflection(null);

        // The concrete path needs both a concrete list and a concrete index; otherwise the whole
        // insertion is built symbolically.
        if (listValue.getSuggestedContent() != null && valueIndex.getContentValue() != null) {
            CollectionContent collectionContent = (CollectionContent) listValue.getSuggestedContent();
            int index = InstructionHandlerUtil.getIntegerFromContentValue(valueIndex.getContentValue());
            // As with java.util.List, index may equal size to append: for 2 values, indexes 0, 1
            // and 2 are accepted.
            if (index <= collectionContent.getValues().size() && index >= 0)
                collectionContent.getValues().add(index, valueAdded);
            else {
                Value v = new Value(IxnevioType.EXCEPTION, "java.lang.IndexOutOfBoundsException");
                valueReturn.copy(v);
            }
        }
        else {
            SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(listValue);
            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();

            Context context = z3ContextManager.getContext();

            IntExpr intExprIndex = z3ContextManager.createIntExpr(valueIndex);
            IntExpr intExprZero = context.mkInt(0);

            // Raising the tracked length by one before listExpr1 is replaced.
            sequenceValueExpressions.incrementLength();

            // Length of the list before the new element is inserted
            IntExpr intExprLen = context.mkLength(listExpr1);

            // The index must lie between zero and the length of the list
            z3ContextManager.addConstraint(context.mkLe(intExprIndex, context.mkLength(listExpr1)));
            z3ContextManager.addConstraint(context.mkGe(intExprIndex, intExprZero));

            // The pair keeps the index Value together with the inserted Value, so lookups by index
            // or by value can find this element through its id.
            Value pairValue = Value.builder()
                    .ixnevioType(IxnevioType.PAIR)
                    .content(new PairContent(valueIndex, valueAdded))
                    .build();
            Integer idValue = z3ContextManager.addCollectionItemValueToMapIdsValues(pairValue, sequenceValueExpressions);
            IntNum intNum = context.mkInt(idValue);

            // Index minus zero is simply the index, the length of the prefix taken from offset 0.
            ArithExpr<IntSort> lenToExtract1 = z3ContextManager.getContext().mkSub(intExprIndex, intExprZero);
            ArithExpr<IntSort> lenToExtract2 = z3ContextManager.getContext().mkSub(intExprLen, intExprIndex);
            SeqExpr<IntSort> newListExpr1 = context.mkExtract(listExpr1, intExprZero, lenToExtract1);
            SeqExpr<IntSort> newListExpr3 = context.mkExtract(listExpr1, intExprIndex, lenToExtract2);

            // For list [p, q], index 1 and new id n the sequence becomes [p] ++ [n] ++ [q].
            SeqExpr<IntSort> newListExpr = context.mkConcat(newListExpr1, context.mkUnit(intNum), newListExpr3);
            sequenceValueExpressions.setLastExpression(newListExpr);
        }

        return true;
    }
}
