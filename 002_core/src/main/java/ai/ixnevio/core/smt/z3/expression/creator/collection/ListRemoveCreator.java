/*
 * Models both forms of List.remove. An int element means removal by index, and removed receives
 * the old element; any other type means removal by object, and removed receives a boolean.
 * Concrete content is edited directly. For a symbolic list, the entry id to drop is found or
 * registered, and then the first occurrence of that id is replaced with the empty sequence. At
 * array depth 0 the removal is modeled at position 0 with a newly registered pair. At any other
 * depth an existing entry is reused when one matches, and the depth is decremented.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.SeqExpr;

import java.util.List;
import java.util.Map;

public class ListRemoveCreator implements ExpressionCreator {
    private final Value collection;
    private final Value element;

    private final Value removed;

    public ListRemoveCreator(Value collection, Value element, Value removed) {
        this.collection = collection;
        this.element = element;
        this.removed = removed;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        Boolean check;
        if ((check = ExpressionCreatorUtil.checkCollectionValue(this.collection, solver)) != null) {
            return check;
        }

        // A null element fails the call before any state is changed.
        if (this.element == null) {
            return false;
        }

        this.collection.setObjectReturnedUsingReflection(null);

        // Only the value type string "int" selects removal by index; every other type takes the
        // object form.
        boolean removeByIndex = this.element.getValueType().equals("int");

        if (this.collection.getSuggestedContent() != null) {
            List<Value> values = ((CollectionContent) this.collection.getSuggestedContent()).getValues();
            Value removedValue;
            if (removeByIndex) {
                int index = InstructionHandlerUtil.getIntegerFromContentValue(this.element.getContentValue());
                // For size 3, index 3 or -1 gives the IndexOutOfBoundsException value and leaves
                // the list unchanged, while index 1 removes the middle element and returns it.
                if (index < 0 || index >= values.size()) {
                    removedValue = new Value(IxnevioType.EXCEPTION, "java.lang.IndexOutOfBoundsException");
                } else {
                    removedValue = values.remove(index);
                }

                this.removed.copy(classLoader, removedValue);
            } else {
                // Following List.remove(Object), only the first equal element is dropped, and the
                // boolean reports whether one was found.
                boolean removed = values.remove(this.element);
                this.removed.setContent(RegularContent.create(removed));
            }
        } else {
            ArraySymbol arraySymbol = solver.createArrayCollectionExpr(this.collection);
            Expr seq = arraySymbol.getSeq();
            Context context = solver.getContext();

            Integer entryIdx;
            Value desiredElement = this.element;
            // At depth 0 the element at position 0 is taken as the removed one. A pair (0, x) is
            // registered, where x is the removed output for index removal or the element itself
            // for object removal. The sequence is then asserted to be non-empty and to hold that
            // id at its head.
            if (arraySymbol.getDepth() == 0) {
                Value elementArrayReference = (removeByIndex)? this.removed : this.element;
                // Position 0 is a concrete int Value, so the pair's key is a known index.
                Value zero = new Value(IxnevioType.BASIC, RegularContent.create(Integer.valueOf(0)),"int");
                Value pair = Value.builder().ixnevioType(IxnevioType.PAIR)
                        .content(new PairContent(zero, elementArrayReference))
                        .build();
                entryIdx = solver.registerPairIndex(pair, arraySymbol);

                IntNum entryIdxNum = context.mkInt(entryIdx);
                IntNum idxExpr = context.mkInt(0);
                solver.addAssertion(context.mkLt(idxExpr, context.mkLength(seq)));
                solver.addAssertion(context.mkEq(context.mkNth(seq, idxExpr), entryIdxNum));

                // At depth 0, object removal always reports true, since the element has just been
                // placed at position 0.
                if (!removeByIndex) {
                    this.removed.setContent(RegularContent.create(true));
                }
            } else {
                if (removeByIndex) {
                    // Looking up the index first ties repeated accesses at one index to one entry,
                    // and a found entry's value becomes the removed result.
                    Map.Entry<Integer, Value> arrayEntry = arraySymbol.findEntryByKey(desiredElement);
                    if (arrayEntry == null) {
                        Value pairValue = Value.builder()
                                .ixnevioType(IxnevioType.PAIR)
                                .content(new PairContent(desiredElement, this.removed))
                                .build();
                        entryIdx = solver.registerPairIndex(pairValue, arraySymbol);
                    } else {
                        entryIdx = arrayEntry.getKey();
                        Value arrayElement = ((PairContent) arrayEntry.getValue().getContent()).getValue();
                        this.removed.copyWithCopySuggestedListener(classLoader, arrayElement);
                    }
                } else {
                    // Object form: the earliest matching entry is removed and the result is true.
                    // With none, nothing is removed and the result is false. The entry then
                    // registered holds NULL on both sides: it only gives the id for the replace
                    // below and matches no later lookup by key or value.
                    Map.Entry<Integer, Value> arrayEntry = arraySymbol.findMinEntryByValue(this.element);
                    if (arrayEntry == null) {
                        Value nullValue = Value.builder().ixnevioType(IxnevioType.NULL).build();
                        Value pairValue = Value.builder()
                                .ixnevioType(IxnevioType.PAIR)
                                .content(new PairContent(nullValue, nullValue))
                                .build();
                        entryIdx = solver.registerPairIndex(pairValue, arraySymbol);

                        this.removed.setContent(RegularContent.create(false));
                    } else {
                        entryIdx = arrayEntry.getKey();
                        this.removed.setContent(RegularContent.create(true));
                    }
                }

                // The depth is decremented in both forms, including an object removal that found
                // no match.
                arraySymbol.decrementDepth();
            }

            // The replacement is the empty sequence. mkReplace swaps the first
            // occurrence; for example, [4,7,9] with entry 7 becomes [4] ++ Empty ++ [9].
            Expr emptySet = context.mkEmptySeq(
                    context.mkSeqSort(context.getIntSort()));

            IntNum entryIdxNum = context.mkInt(entryIdx);
            SeqExpr removedSeq = context.mkReplace(seq, context.mkUnit(entryIdxNum), emptySet);
            arraySymbol.setSeq(removedSeq);
        }
        return true;
    }
}
