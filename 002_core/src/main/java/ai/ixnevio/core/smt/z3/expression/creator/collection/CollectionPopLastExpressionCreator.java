/*
 * Models removing the last element of a collection and handing it to the popped value. A concrete
 * suggested list loses its last element directly. A symbolic one either reuses the newest tracked
 * entry, found through the symbol's depth, or, with no tracked entries, registers a fresh pair and
 * asserts that the sequence ends with its index. Both symbolic paths then rewrite the sequence so
 * that index is replaced.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.IntSort;

import java.util.List;
import java.util.Map;

public class CollectionPopLastExpressionCreator implements ExpressionCreator {
    private final Value sequenceValue;
    private final Value poppedValue;

    public CollectionPopLastExpressionCreator(Value sequenceValue, Value poppedValue) {
        this.sequenceValue = sequenceValue;
        this.poppedValue = poppedValue;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        Boolean toBeReturned;
        if ((toBeReturned = ExpressionCreatorUtil.checkCollectionValue(sequenceValue, solver)) != null) return toBeReturned;

        // The collection is mutated below, so any object previously obtained for it by reflection
        // is cleared.
        sequenceValue.setObjectReturnedUsingReflection(null);
        if (sequenceValue.getSuggestedContent() != null) {
            CollectionContent collectionContent = (CollectionContent) sequenceValue.getSuggestedContent();
            List<Value> valueList = collectionContent.getValues();
            int size = valueList.size();
            // An empty list leaves both the list and the popped value untouched.
            if (size > 0) {
                // Despite its name, firstValue is the removed last element.
                Value firstValue = valueList.remove(size-1);
                poppedValue.copy(classLoader, firstValue);
            }
        }
        else {
            ArraySymbol arrayValue = solver.createArrayCollectionExpr(sequenceValue);
            Expr arrayExpr = arrayValue.getSeq();
            Context context = solver.getContext();

            Integer removedIndex;
            if (arrayValue.getDepth() == 0) {
                // No tracked entries: register a new pair and assert the sequence holds it at the last position
                Value zeroValue = ValueCreator.createValueIntZero();
                Value value = Value.builder()
                        .ixnevioType(IxnevioType.PAIR)
                        .content(new PairContent(zeroValue, poppedValue))
                        .build();
                // registerPairIndex returns the integer the sequence uses for this pair, whose
                // value side is poppedValue itself.
                removedIndex = solver.registerPairIndex(value, arrayValue);
                IntNum removedIndexExpr = context.mkInt(removedIndex);

                // For a sequence of length 3 the last position is 2.
                ArithExpr<IntSort> index = context.mkSub(context.mkLength(arrayExpr), context.mkInt(1));
                // The sequence must be non-empty, so mkNth reads a real element.
                BoolExpr indexSmallerThanLength = context.mkLt(context.mkInt(0), context.mkLength(arrayExpr));
                solver.addAssertion(indexSmallerThanLength);
                Expr indexValue = context.mkNth(arrayExpr, index);
                BoolExpr indexValueEquality = context.mkEq(indexValue, removedIndexExpr);
                solver.addAssertion(indexValueEquality);
            }
            else {
                // Tracked entries are looked up by an integer key one below the depth, so a depth
                // of 3 selects the entry keyed 2.
                Map.Entry<Integer, Value> keyValueEntry = arrayValue.findEntryByKey(ValueCreator.createValueInt(arrayValue.getDepth()-1));
                removedIndex = keyValueEntry.getKey();
                PairContent pairContent = (PairContent) keyValueEntry.getValue().getContent();
                Value returnedValue = pairContent.getValue();
                poppedValue.copyWithCopySuggestedListener(classLoader, returnedValue);
                // Lowering the depth means the next pop selects the entry before this one.
                arrayValue.decrementDepth();
            }

            // mkConst with the same name and sort yields the same constant on every pop of this
            // collection.
            Expr emptyConstant = context.mkConst(sequenceValue.getUuid()+"Empty", context.mkSeqSort(context.getIntSort()));
            IntNum removedIndexExpr = context.mkInt(removedIndex);
            // mkReplace rewrites only the first occurrence of the removed index.
            Expr newArray = solver.getContext().mkReplace(arrayExpr, context.mkUnit(removedIndexExpr), emptyConstant);
            arrayValue.setSeq(newArray);
        }
        return true;
    }
}
