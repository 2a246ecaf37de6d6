/*
 * Models setting a list element by index: it stores the object at that index and makes the result
 * the element previously there. A list with suggested content is edited directly, and when the
 * index is not filled, the index is forced to 0 and element 0 is used. Otherwise the list is a Z3
 * sequence of pair ids. In that path the method finds or registers the pair for the old element
 * and constrains its position. It then registers a pair for the new object and replaces the old id
 * with the new one in the sequence's last expression.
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
import com.microsoft.z3.SeqExpr;
import com.microsoft.z3.SeqSort;

import java.util.List;
import java.util.Map;

public class ListSetExpressionCreator implements ExpressionCreator {

    private final Value listValue;
    private final Value indexValue;
    private final Value objectValue;
    private final Value resultValue;

    public ListSetExpressionCreator(Value listValue,
            Value indexValue,
            Value objectValue,
            Value resultValue) {
        this.listValue = listValue;
        this.indexValue = indexValue;
        this.objectValue = objectValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        Boolean b;
        // A non-null answer from the shared collection check ends the call with that answer.
        if ((b = ExpressionCreatorUtil.checkCollectionValueForExpression(listValue, z3ContextManager)) != null) {
            return b;
        }
        // An index rejected by the shared check makes the call fail before the list state is
        // touched.
        if (InstructionHandlerUtil.isInvalidIndexValue(indexValue)) {
            return false;
        }
        listValue.changeObjectReturnedUsingReflection(null);
        // Direct editing needs both concrete contents and a filled index; e.g. index 1 on [a, b]
        // stores the object there and returns b, while index 2 yields an IndexOutOfBoundsException
        // value.
        if (listValue.getSuggestedContent() != null && indexValue.isFilled()) {
            CollectionContent collectionContent = (CollectionContent) listValue.getSuggestedContent();
            List<Value> values = collectionContent.getValues();
            int index = InstructionHandlerUtil.getIntegerFromContentValue(indexValue.getContentValue());
            Value v;
            if (index >= 0 && index < values.size()) {
                // List.set returns the element it replaced, which becomes the result.
                v = values.set(index, objectValue);
            } else {
                v = new Value(IxnevioType.EXCEPTION, "java.lang.IndexOutOfBoundsException");
            }
            resultValue.copy(v);
        } else {
            Context context = z3ContextManager.getContext();
            // With concrete contents but an unfilled index, the solver is told the index is 0 and
            // element 0 is replaced, or an empty list yields the exception value; this path
            // returns before any sequence is built.
            if (listValue.getSuggestedContent() != null) {
                IntExpr indexExpr1 = z3ContextManager.createIntExpr(indexValue);
                z3ContextManager.addConstraint(context.mkEq(indexExpr1, context.mkInt(0)));
                List<Value> valueList = ((CollectionContent) listValue.getSuggestedContent()).getValues();
                if (valueList.isEmpty()) {
                    Value v = new Value(IxnevioType.EXCEPTION, "java.lang.IndexOutOfBoundsException");
                    resultValue.copy(v);
                } else {
                    resultValue.copy(valueList.get(0));
                    // The result copies element 0 before the slot is overwritten, so it keeps the
                    // old value.
                    valueList.set(0, objectValue);
                }
                return true;
            }
            SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(listValue);
            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();
            // Symbolic index: it must be non-negative, the length must exceed it and the element
            // there must equal a pair id, reused when a pair for this index value already exists.
            // That id then leaves the id map and is swapped for the new object's pair id.
            if (indexValue.getContentValue() == null) {
                IntExpr indexExpression = z3ContextManager.createIntExpr(indexValue);
                z3ContextManager.addConstraint(context.mkGe(indexExpression, context.mkInt(0)));
                z3ContextManager.addConstraint(context.mkGt(context.mkLength(listExpr1), indexExpression));
                Map.Entry<Integer, Value> entryOfPairAlreadyAdded = sequenceValueExpressions.getEntryOfMapIdsValuesByKey(indexValue);
                Integer idValuePair;
                if (entryOfPairAlreadyAdded == null) {
                    Value pairValue = Value.builder().ixnevioType(IxnevioType.PAIR).content(new PairContent(indexValue, resultValue)).build();
                    idValuePair = z3ContextManager.addCollectionItemValueToMapIdsValues(pairValue, sequenceValueExpressions);
                } else {
                    idValuePair = entryOfPairAlreadyAdded.getKey();
                    Value valueInPair = ((PairContent) entryOfPairAlreadyAdded.getValue().getContent()).getValue();
                    resultValue.copyWithCopySuggestedListener(valueInPair);
                }
                IntNum intNumPair = context.mkInt(idValuePair);
                Expr<IntSort> intSortExpr = context.mkNth(listExpr1, indexExpression);
                z3ContextManager.addConstraint(context.mkEq(intSortExpr, intNumPair));
                sequenceValueExpressions.removeId(idValuePair);
                Value pairValueNew = Value.builder().ixnevioType(IxnevioType.PAIR).content(new PairContent(indexValue, objectValue)).build();
                IntNum intNumNew = context.mkInt(z3ContextManager.addCollectionItemValueToMapIdsValues(pairValueNew, sequenceValueExpressions));
                sequenceValueExpressions.setLastExpression(context.mkReplace(listExpr1, context.mkUnit(intNumPair), context.mkUnit(intNumNew)));
                return true;
            }
            // From here the index is concrete; a negative one fails the call.
            int index = InstructionHandlerUtil.getIntegerFromContentValue(indexValue.getContentValue());
            if (index < 0) {
                return false;
            }
            IntNum intNumPair;
            // An index past the known items, e.g. 3 with known length 2, gets a pair whose old
            // value is NULL, and the sequence must be long enough to hold that position with this
            // pair's id there.
            if (index > sequenceValueExpressions.getLength() - 1) {
                Value valuePrevious = Value.builder().ixnevioType(IxnevioType.NULL).build();
                Value pairValue = Value.builder().ixnevioType(IxnevioType.PAIR).content(new PairContent(indexValue, valuePrevious)).build();
                Integer idValuePair = z3ContextManager.addCollectionItemValueToMapIdsValues(pairValue, sequenceValueExpressions);
                intNumPair = context.mkInt(idValuePair);
                IntNum indexExpression = context.mkInt(index);
                z3ContextManager.addConstraint(context.mkGt(context.mkLength(listExpr1), indexExpression));
                Expr<IntSort> intSortExpr = context.mkNth(listExpr1, indexExpression);
                z3ContextManager.addConstraint(context.mkEq(intSortExpr, intNumPair));
                // The previous element is unknown, so the result copies the NULL placeholder.
                resultValue.copyWithCopySuggestedListener(valuePrevious);
            } else {
                // Within the known length, the pair registered under this index value is used as
                // is; its value is the previous element and its id is the one to swap.
                Map.Entry<Integer, Value> entryOfPairAlreadyAdded = sequenceValueExpressions.getEntryOfMapIdsValuesByKey(indexValue);
                Value valueInPair = ((PairContent) entryOfPairAlreadyAdded.getValue().getContent()).getValue();
                resultValue.copyWithCopySuggestedListener(valueInPair);
                Integer idValuePair = entryOfPairAlreadyAdded.getKey();
                intNumPair = context.mkInt(idValuePair);
            }
            // The new object gets its own pair keyed by the same index value.
            Value pairValueNew = Value.builder().ixnevioType(IxnevioType.PAIR).content(new PairContent(indexValue, objectValue)).build();
            Integer idValue = z3ContextManager.addCollectionItemValueToMapIdsValues(pairValueNew, sequenceValueExpressions);
            IntNum intNumNew = context.mkInt(idValue);

            SeqExpr<IntSort> oldSequence = context.mkUnit(intNumPair);
            SeqExpr<IntSort> newSequence = context.mkUnit(intNumNew);
            // Z3 replaces only the first occurrence of the old unit, e.g. ids [4, 5] with old 4
            // and new 8 give [8, 5].
            SeqExpr<IntSort> newListExpr1 = context.mkReplace(listExpr1, oldSequence, newSequence);
            // Storing this as the last expression makes later operations see the updated list.
            sequenceValueExpressions.setLastExpression(newListExpr1);
        }
        return true;
    }
}
