/*
 * Models removing the first element of a list into element, followed by a model check on the list
 * size. Concrete content loses index 0, or element becomes a NoSuchElementException value when the
 * list is empty. Symbolically, the pair for key 0 is found or created, and its index unit is
 * removed from the Z3 sequence by replacing it with an empty sequence. The pre-removal sequence
 * and the expected size are kept in fields. The second check reads that sequence back from the
 * model and adds a contradiction on element when its size differs; the third check always adds
 * one.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.Model;
import com.microsoft.z3.SeqSort;

import java.util.ArrayList;
import java.util.Map;

/**
 * Removes and returns the first element of the list.
 *
 * <p>
 * Throws NoSuchElementException if the list is empty.
 * </p>
 *
 */
public class ListRemoveFirstCreator implements MoreCheckExpressionCreator {
    private final Value list;
    private final Value element;
    /**
     * Set only on the symbolic path, so isNecessaryMoreCheck stays false after a concrete branch
     * or an early return.
     */
    private boolean needsMoreCheck;
    /**
     * Expected pre-removal length: the symbol's depth, or 1 when the depth was zero and element
     * was registered as the head.
     */
    private int initialSize = 0;
    /**
     * Sequence before the removal, kept for the second check; null until the symbolic path runs.
     */
    private Expr<SeqSort<IntSort>> sequence = null;

    public ListRemoveFirstCreator(Value list, Value element) {
        this.list = list;
        this.element = element;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        Boolean isThrowByIXNEVIO = ExpressionCreatorUtil.checkCollectionValue(list, solver);
        if (isThrowByIXNEVIO != null) return isThrowByIXNEVIO;
        list.setObjectReturnedUsingReflection(null);
        if (list.getSuggestedContent() != null) {
            CollectionContent content = (CollectionContent) list.getSuggestedContent();
            // An empty concrete list turns element into the exception value and removes nothing.
            if (content.getValues().size() == 0) {
                Value exception = new Value(IxnevioType.EXCEPTION, "java.util.NoSuchElementException");
                element.copy(classLoader, exception);
            } else {
                // Removes from the concrete list itself, so the collection shrinks by one.
                Value firstElement = content.getValues().remove(0);
                element.copy(classLoader, firstElement);
            }
        } else {
            ArraySymbol arraySymbol = solver.createArrayCollectionExpr(list);
            sequence = arraySymbol.getSeq();
            Context ctx = solver.getContext();
            Value key = ValueCreator.createValueIntZero();
            Integer index;
            initialSize = arraySymbol.getDepth();
            needsMoreCheck = true;
            // With no entries yet, element becomes the key-0 pair and the sequence must be
            // non-empty with that index at its head; the symbol's depth stays 0 while initialSize
            // becomes 1.
            if (initialSize == 0) {
                Value pair = Value.builder().ixnevioType(IxnevioType.PAIR).content(new PairContent(key, element)).build();
                index = solver.registerPairIndex(pair, arraySymbol);
                IntNum indexExpr = ctx.mkInt(index);
                IntNum zero = ctx.mkInt(0);
                solver.addAssertion(ctx.mkLt(zero, ctx.mkLength(sequence)));
                solver.addAssertion(ctx.mkEq(ctx.mkNth(sequence, zero), indexExpr));
                initialSize++;
            } else {
                Map.Entry<Integer, Value> entry = arraySymbol.findEntryByKey(key);
                index = entry.getKey();
                Value value = ((PairContent)entry.getValue().getContent()).getValue();
                element.copyWithCopySuggestedListener(classLoader, value);
                // The removed entry lowers the symbol's depth by one.
                arraySymbol.decrementDepth();
            }
            // A fresh constant named from the list uuid and constrained to length 0 serves as the
            // empty replacement.
            Expr<SeqSort<IntSort>> seqEmpty = ctx.mkConst(list.getUuid() + "Empty", ctx.mkSeqSort(ctx.getIntSort()));
            solver.addAssertion(ctx.mkEq(ctx.mkLength(seqEmpty), ctx.mkInt(0)));
            IntNum indexExpr = ctx.mkInt(index);
            // Z3 replace swaps only the first occurrence of the unit, so with index 3 the sequence
            // [3, 8, 3] becomes [8, 3].
            arraySymbol.setSeq(solver.getContext().mkReplace(sequence, ctx.mkUnit(indexExpr), seqEmpty));
        }
        return true;
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return this.needsMoreCheck;
    }

    @Override
    public void addConstraintsForSecondCheck(ClassLoader classLoader, Z3Solver solver, Model model) {
        ArraySymbol arraySymbol = solver.createArrayCollectionExpr(list);
        // Evaluation works on a copy whose uuid ends in copy, not on the list itself.
        Value collection = list.copy();
        collection.setUuid(collection.getUuid() + "copy");
        // The symbol is built over the saved pre-removal sequence and shares ids with the list's
        // symbol before evaluation.
        ArraySymbol arraySymbolTwo = new ArraySymbol(collection, sequence, sequence);
        arraySymbolTwo.shareIds(arraySymbol);
        solver.evaluateCollection(model, new ArrayList(), arraySymbolTwo);
        // A model whose pre-removal list length differs from initialSize is rejected through a
        // contradiction on element; with a starting depth of 0, initialSize is 1, so a model list
        // [a, b] is refused.
        if (((CollectionContent)collection.getSuggestedContent()).getValues().size() != initialSize) {
            solver.addContradiction(element);
        }
    }

    @Override
    public void addConstraintsForThirdCheck(ClassLoader classLoader, Z3Solver solver, Model model) {
        // The third check adds the contradiction unconditionally.
        solver.addContradiction(element);
    }
}
