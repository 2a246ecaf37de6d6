/*
 * Models List.get(int) for constraint solving, placing the element or an IndexOutOfBoundsException
 * value in resultValue. A concrete list with a concrete index is indexed directly. A concrete list
 * with a symbolic index pins that index to 0 and returns the first element. A symbolic list
 * constrains the index to lie inside the sequence and states that the element at that index equals
 * the id of an index/value pair, reusing the pair already recorded for the same index Value.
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

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqSort;

import java.util.List;
import java.util.Map;

public class ListGetExpressionCreator implements ExpressionCreator {

    private final Value listValue;
    private final Value indexValue;
    private final Value resultValue;


    public ListGetExpressionCreator(Value listValue, Value indexValue, Value resultValue) {
        this.listValue = listValue;
        this.indexValue = indexValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {

        Boolean checkCondition;
        if ((checkCondition = ExpressionCreatorUtil.checkCollectionValueForExpression(listValue, z3ContextManager)) != null) {
            return checkCondition;
        }
        if (InstructionHandlerUtil.isInvalidIndexValue(indexValue))
            return false;

        if (listValue.getSuggestedContent() != null && indexValue.isFilled()) {
            List<Value> values = ((CollectionContent) listValue.getSuggestedContent()).getValues();
            int index = InstructionHandlerUtil.getIntegerFromContentValue(indexValue.getContentValue());
            // Unlike insertion, index must be strictly below size: for 3 values the valid indexes
            // are 0, 1 and 2.
            if (index >= 0 && index < values.size())
                resultValue.copyWithCopySuggestedListener(values.get(index));
            else {
                Value v = new Value(IxnevioType.EXCEPTION, "java.lang.IndexOutOfBoundsException");
                resultValue.copy(v);
            }
        }
        else {
            Context context = z3ContextManager.getContext();

            if (listValue.getSuggestedContent() != null) {
                IntExpr indexExpr = z3ContextManager.createIntExpr(indexValue);
                // The index is forced to 0 so the result can be taken from a known position
                // without encoding the list as a sequence.
                z3ContextManager.addConstraint(context.mkEq(indexExpr, context.mkInt(0)));
                List<Value> values = ((CollectionContent) listValue.getSuggestedContent()).getValues();
                // With the index fixed at 0, an empty list can only give the exception value.
                if (values.isEmpty()) {
                    Value v = new Value(IxnevioType.EXCEPTION, "java.lang.IndexOutOfBoundsException");
                    resultValue.copy(v);
                }
                else {
                    resultValue.copyWithCopySuggestedListener(values.get(0));
                }
            }
            else {
                SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(listValue);
                Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();

                IntExpr indexExpression = z3ContextManager.createIntExpr(indexValue);

                // The lower bound is added only when the index is not filled.
                if (!indexValue.isFilled())
                    z3ContextManager.addConstraint(context.mkGe(indexExpression, context.mkInt(0)));
                // Strict upper bound, so the solver must make the list longer than the index.
                z3ContextManager.addConstraint(context.mkLt(indexExpression, context.mkLength(listExpr1)));

                // Looking up the pair by its index Value makes two gets with the same index share
                // one id and one result Value.
                Map.Entry<Integer, Value> entryOfPairAlreadyAdded =
                        sequenceValueExpressions.getEntryOfMapIdsValuesByKey(indexValue);
                Integer idPair;
                if (entryOfPairAlreadyAdded == null) {
                    Value pairValue = Value.builder()
                            .ixnevioType(IxnevioType.PAIR)
                            .content(new PairContent(indexValue, resultValue))
                            .build();
                    idPair = z3ContextManager.addCollectionItemValueToMapIdsValues(pairValue, sequenceValueExpressions);
                }
                else {
                    idPair = entryOfPairAlreadyAdded.getKey();
                    PairContent pc = (PairContent) entryOfPairAlreadyAdded.getValue().getContent();
                    Value valueInPair = pc.getValue();
                    // Reusing the stored value keeps both gets consistent instead of creating a
                    // second unknown element.
                    resultValue.copyWithCopySuggestedListener(valueInPair);
                }

                IntNum intNum = context.mkInt(idPair);
                Expr<IntSort> intSortExpr = context.mkNth(listExpr1, indexExpression);
                // Asserting that element index of the sequence equals the pair's id ties the
                // solver's list contents to this pair.
                z3ContextManager.addConstraint(context.mkEq(intSortExpr, intNum));
            }
        }
        return true;
    }
}
