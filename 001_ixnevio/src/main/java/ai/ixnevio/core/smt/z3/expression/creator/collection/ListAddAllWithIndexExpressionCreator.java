/*
 * Models List.addAll(int, Collection) for constraint solving. When both lists have concrete
 * suggested contents it splices the added values into the list directly. Otherwise it encodes both
 * as Z3 integer sequences and rebuilds the list sequence as prefix, added sequence and suffix. In
 * either case valueReturn receives true or false for whether anything was added, or the
 * IndexOutOfBoundsException value when a concrete index is out of range. The shared collection
 * check and the index validity check must both pass before any state is changed.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqExpr;
import com.microsoft.z3.SeqSort;

import java.util.List;

public class ListAddAllWithIndexExpressionCreator implements ExpressionCreator {

    private final Value listValue;
    private final Value valueIndex;
    private final Value valueAdded;
    private final Value valueReturn;


    public ListAddAllWithIndexExpressionCreator(Value listValue, Value valueIndex, Value valueAdded, Value valueReturn) {
        this.listValue = listValue;
        this.valueIndex = valueIndex;
        this.valueAdded = valueAdded;
        this.valueReturn = valueReturn;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {

        Boolean checkCondition;
        // A non-null result from the shared check of both collections decides the outcome at once,
        // before the index is even looked at.
        if ((checkCondition = ExpressionCreatorUtil.checkCollectionValuesForExpression(listValue, valueAdded, z3ContextManager)) != null) {
            return checkCondition;
        }
        // An index value judged invalid makes the method report failure without touching the list.
        if (InstructionHandlerUtil.isInvalidIndexValue(valueIndex)) {
            return false;
        }

        // Called before either branch, so it happens whether the list is changed concretely or
        // symbolically.
        listValue.changeObjectReturnedUsingReflection(null);

        if (listValue.getSuggestedContent() != null && valueAdded.getSuggestedContent() != null) {
            CollectionContent collectionContent = (CollectionContent) listValue.getSuggestedContent();
            int index = InstructionHandlerUtil.getIntegerFromContentValue(valueIndex.getContentValue());
            // Inserting at size is allowed, as with java.util.List: for a list of 3 values the
            // indexes 0 to 3 are accepted and 4 or -1 give the exception value.
            if (index <= collectionContent.getValues().size() && index >= 0) {
                CollectionContent cc = (CollectionContent) valueAdded.getSuggestedContent();
                List<Value> valuesToBeAdded = cc.getValues();
                // Example: list [a, b, c], index 1 and added [x, y] give [a, x, y, b, c], and the
                // return is true because two values were added.
                collectionContent.getValues().addAll(index, valuesToBeAdded);
                if (valuesToBeAdded.isEmpty())
                    valueReturn.setContent(RegularContent.create(false));
                else
                    valueReturn.setContent(RegularContent.create(true));
            }
            else {
                Value v = new Value(IxnevioType.EXCEPTION, "java.lang.IndexOutOfBoundsException");
                valueReturn.copy(v);
            }
        }
        else {
            Context context = z3ContextManager.getContext();
            SequenceValueExpressions sequenceValueExpressions;
            IntExpr intExprLen;
            Expr<SeqSort<IntSort>> listExpr1;
            // A concrete list is turned into a filled sequence, and its length is taken as a fixed
            // number rather than a Z3 length term.
            if (listValue.getSuggestedContent() != null) {
                sequenceValueExpressions = z3ContextManager.createSequenceValueExpressionsWithFilledValue(listValue);
                intExprLen = context.mkInt(sequenceValueExpressions.getLength());
                listExpr1 = sequenceValueExpressions.getLastExpression();

                // Dropping the suggested content leaves the list tracked only by its sequence, so
                // later creators for this list take the symbolic path.
                listValue.setSuggestedContent(null);
            }
            else {
                sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(listValue);
                listExpr1 = sequenceValueExpressions.getLastExpression();
                intExprLen = context.mkLength(listExpr1);
            }

            SequenceValueExpressions sequenceValueExpressions2;
            if (valueAdded.getSuggestedContent() != null)
                sequenceValueExpressions2 = z3ContextManager.createSequenceValueExpressionsWithFilledValue(valueAdded);
            else
                sequenceValueExpressions2 = z3ContextManager.createSequenceValueExpressions(valueAdded);
            Expr<SeqSort<IntSort>> listExpr2 = sequenceValueExpressions2.getLastExpression();
            // Count of values the added sequence tracks; with a concrete empty collection this is
            // 0 and selects the branch below.
            int len = sequenceValueExpressions2.getLength();

            IntExpr intExprIndex = z3ContextManager.createIntExpr(valueIndex);
            IntExpr intExprZero = context.mkInt(0);

            // The index must be non-negative and must not exceed the length of the list
            z3ContextManager.addConstraint(context.mkGe(intExprIndex, intExprZero));
            z3ContextManager.addConstraint(context.mkLe(intExprIndex, context.mkLength(listExpr1)));

            // Adding a known empty collection leaves the list sequence and its tracked length unchanged.
            if (len == 0 && valueAdded.getSuggestedContent() != null) {
                valueReturn.setContent(RegularContent.create(false));
            }
            else  {
                // The tracked length grows by the number of added elements so it stays in step
                // with the new concatenation.
                sequenceValueExpressions.incrementLengthByN(len);

                ArithExpr<IntSort> lenToExtract1 = z3ContextManager.getContext().mkSub(intExprIndex, intExprZero);
                ArithExpr<IntSort> lenToExtract2 = z3ContextManager.getContext().mkSub(intExprLen, intExprIndex);

                // Z3 extract takes an offset and a length, so the prefix is elements 0 to index-1
                // and the suffix runs from index to the old end. For length 3 and index 1 the
                // prefix is [a] and the suffix is [b, c].
                SeqExpr<IntSort> newListExpr1 = context.mkExtract(listExpr1, intExprZero, lenToExtract1);
                SeqExpr<IntSort> newListExpr3 = context.mkExtract(listExpr1, intExprIndex, lenToExtract2);

                SeqExpr<IntSort> newListExpr = context.mkConcat(newListExpr1, listExpr2, newListExpr3);
                sequenceValueExpressions.setLastExpression(newListExpr);

                // Links the id records of the added collection with those of the list, so the ids
                // now inside the concatenated sequence still resolve through the list.
                sequenceValueExpressions.shareSameIdsRelated(sequenceValueExpressions2);

                valueReturn.setContent(RegularContent.create(true));
            }
        }

        return true;
    }
}
