/*
 * Models List.set: the element at an index is replaced, and output receives the old element or an
 * IndexOutOfBoundsException value. Concrete content with a filled index is edited in place, and
 * concrete content with an unknown index pins the index to 0. For a symbolic list, the old
 * element's entry id is found or registered and pinned at the index with nth. A new (index,
 * element) pair is then registered, and its id replaces the old one in the sequence. A concrete
 * index at or beyond the depth gets a NULL-valued pair as its old element.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.SeqExpr;

import java.util.List;
import java.util.Map;

public class ListSetCreator implements ExpressionCreator {
    private final Value collection;
    private final Value index;
    private final Value element;

    private final Value output;


    public ListSetCreator(Value collection, Value index, Value element, Value output) {
        this.collection = collection;
        this.index = index;
        this.element = element;
        this.output = output;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        Boolean check;
        if ((check = ExpressionCreatorUtil.checkCollectionValue(this.collection, solver)) != null) {
            return check;
        }

        if (InstructionHandlerUtil.isInvalidIndexValue(this.index)) {
            return false;
        }

        // Cleared before any branch edits the list.
        this.collection.setObjectReturnedUsingReflection(null);

        if (this.collection.getSuggestedContent() != null && this.index.isFilled()) {
            List<Value> values = ((CollectionContent) this.collection.getSuggestedContent()).getValues();
            int idx = InstructionHandlerUtil.getIntegerFromContentValue(this.index.getContentValue());
            Value oldVal;
            // For size 2, idx 2 gives the exception value and leaves the list unchanged, while idx
            // 1 stores the element and returns the one it replaced.
            if (idx < 0 || idx >= values.size()) {
                oldVal = new Value(IxnevioType.EXCEPTION, "java.lang.IndexOutOfBoundsException");
            } else {
                oldVal = values.set(idx, this.element);
            }

            this.output.copy(classLoader, oldVal);
        } else {
            Context context = solver.getContext();

            if (this.collection.getSuggestedContent() != null) {
                IntExpr idxExpr = solver.getIntExpr(this.index);
                // Only index 0 is explored here: for [a, b] output becomes a and the list becomes
                // [element, b], and for [] output becomes the exception value.
                solver.addAssertion(context.mkEq(idxExpr, context.mkInt(0)));

                CollectionContent content = (CollectionContent) this.collection.getSuggestedContent();
                List<Value> values = content.getValues();
                if (values.isEmpty()) {
                    Value exceptionValue = new Value(IxnevioType.EXCEPTION, "java.lang.IndexOutOfBoundsException");
                    this.output.copy(classLoader, exceptionValue);
                } else {
                    // The old element is copied into output before it is overwritten at position
                    // 0.
                    this.output.copy(classLoader, values.get(0));
                    values.set(0, this.element);
                }

                return true;
            }

            ArraySymbol arraySymbol = solver.createArrayCollectionExpr(this.collection);
            Expr seq = arraySymbol.getSeq();

            // Symbolic index: index < length is asserted, and the old element is looked up or
            // registered as (index, output). It is then pinned with nth, its entry is dropped and
            // its id swapped for the new element's pair id, and the method returns here.
            if (this.index.getContentValue() == null) {
                IntExpr idxExpr = solver.getIntExpr(this.index);
                solver.addAssertion(context.mkGt(context.mkLength(seq), idxExpr));

                Map.Entry<Integer, Value> arrayEntry = arraySymbol.findEntryByKey(this.index);
                Integer entryIdx;
                if (arrayEntry == null) {
                    Value pair = Value.builder()
                            .ixnevioType(IxnevioType.PAIR)
                            .content(new PairContent(this.index, this.output))
                            .build();
                    entryIdx = solver.registerPairIndex(pair, arraySymbol);
                } else {
                    entryIdx = arrayEntry.getKey();
                    Value removedValue = ((PairContent) arrayEntry.getValue().getContent()).getValue();
                    this.output.copyWithCopySuggestedListener(classLoader, removedValue);
                }

                IntNum entryIdxNum = context.mkInt(entryIdx);
                solver.addAssertion(context.mkEq(context.mkNth(seq, idxExpr), entryIdxNum));
                // The old entry is dropped from the symbol only after its id has been pinned by
                // the nth assertion above.
                arraySymbol.removeEntry(entryIdx);

                Value newPair = Value.builder()
                        .ixnevioType(IxnevioType.PAIR)
                        .content(new PairContent(this.index, this.element))
                        .build();
                IntNum newPairIdxNum = context.mkInt(solver.registerPairIndex(newPair, arraySymbol));
                // mkReplace swaps the first occurrence of the old id, so ids [4,7,9] with old id 7
                // and new id 12 become [4,12,9].
                SeqExpr newSeq = context.mkReplace(seq, context.mkUnit(entryIdxNum), context.mkUnit(newPairIdxNum));
                arraySymbol.setSeq(newSeq);

                return true;
            }

            int idx = InstructionHandlerUtil.getIntegerFromContentValue(this.index.getContentValue());
            // A negative concrete index fails the call instead of producing an exception value.
            if (idx < 0) {
                return false;
            }
            IntNum removedElementIdxNum;
            // A concrete index at or past the depth gets a new NULL-valued pair: for depth 2, idx
            // 2 or higher registers that pair and asserts length > idx and nth(seq, idx) equal to
            // its id. Output then takes the NULL value.
            if (idx > arraySymbol.getDepth() - 1) {
                Value removedValue = Value.builder().ixnevioType(IxnevioType.NULL).build();
                Value removedArray = Value.builder()
                        .ixnevioType(IxnevioType.PAIR)
                        .content(new PairContent(this.index, removedValue))
                        .build();

                removedElementIdxNum = context.mkInt(solver.registerPairIndex(removedArray, arraySymbol));

                IntNum idxExpr = context.mkInt(idx);
                solver.addAssertion(context.mkGt(context.mkLength(seq), idxExpr));
                solver.addAssertion(context.mkEq(context.mkNth(seq, idxExpr), removedElementIdxNum));

                this.output.copyWithCopySuggestedListener(classLoader, removedValue);
            } else {
                // Below the depth, the entry already registered under this index supplies both the
                // old value and the id to replace.
                Map.Entry<Integer, Value> arrayEntry = arraySymbol.findEntryByKey(this.index);
                Value removedValue = ((PairContent) arrayEntry.getValue().getContent()).getValue();
                this.output.copyWithCopySuggestedListener(classLoader, removedValue);
                removedElementIdxNum = context.mkInt(arrayEntry.getKey());
            }

            Value pair = Value.builder()
                    .ixnevioType(IxnevioType.PAIR)
                    .content(new PairContent(this.index, this.element))
                    .build();
            // The new pair is keyed by the same index Value as the entry it replaces.
            int pairIdx = solver.registerPairIndex(pair, arraySymbol);
            IntNum pairIdxNum = context.mkInt(pairIdx);

            SeqExpr updatedSeq = context.mkReplace(seq, context.mkUnit(removedElementIdxNum), context.mkUnit(pairIdxNum));
            arraySymbol.setSeq(updatedSeq);
        }
        return true;
    }
}
