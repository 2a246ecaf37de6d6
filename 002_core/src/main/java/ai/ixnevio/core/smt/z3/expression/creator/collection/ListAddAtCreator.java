/*
 * Models inserting an element at an index in a list. If the list content and the index are both
 * concrete, the element is spliced into the content list. The result becomes an
 * IndexOutOfBoundsException value when the index lies outside 0..size. Otherwise the list's Z3
 * sequence of entry ids is rebuilt with a new (index, element) pair id inserted at the symbolic
 * index. Assertions keep that index within 0..length.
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

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.SeqExpr;

import java.util.List;

public class ListAddAtCreator implements ExpressionCreator {
    private final Value collection;
    private final Value index;
    private final Value element;
    private final Value result;

    public ListAddAtCreator(Value collection, Value index, Value element, Value result) {
        this.collection = collection;
        this.index = index;
        this.element = element;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        Boolean check;
        // A non-null answer from the collection check ends the call with that answer; null lets
        // the insert go ahead.
        if ((check = ExpressionCreatorUtil.checkCollectionValue(this.collection, solver)) != null) {
            return check;
        }

        if (InstructionHandlerUtil.isInvalidIndexValue(this.index)) {
            return false;
        }

        // Cleared before either path changes the list.
        this.collection.setObjectReturnedUsingReflection(null);

        // The sequence model is used when either the content or the index value is unknown, so a
        // concrete list with an unknown index takes this path too.
        if (this.collection.getSuggestedContent() == null || this.index.getContentValue() == null) {
            ArraySymbol arraySymbol = solver.createArrayCollectionExpr(this.collection);

            Expr seq = arraySymbol.getSeq();

            Context context = solver.getContext();
            IntExpr idxExpr = solver.getIntExpr(this.index);

            IntNum zero = context.mkInt(0);
            arraySymbol.incrementDepth();

            IntExpr length = context.mkLength(seq);
            // An index equal to the length is allowed, which models an append at the end.
            solver.addAssertion(context.mkLe(idxExpr, context.mkLength(seq)));
            solver.addAssertion(context.mkGe(idxExpr, zero));

            Value pairValue = Value.builder()
                    .ixnevioType(IxnevioType.PAIR)
                    .content(new PairContent(this.index, this.element))
                    .build();

            int entryIdx = solver.registerPairIndex(pairValue, arraySymbol);
            IntNum pairIdx = context.mkInt(entryIdx);

            // The split is seq[0, idx) and seq[idx, length); for example, ids [10,11,12] with idx
            // 1 and new id 13 give [10] ++ [13] ++ [11,12].
            ArithExpr firstSubLen = solver.getContext().mkSub(idxExpr, zero);
            ArithExpr secondSubLen = solver.getContext().mkSub(length, idxExpr);
            SeqExpr firstList = context.mkExtract(seq, zero, firstSubLen);
            SeqExpr secondList = context.mkExtract(seq, idxExpr, secondSubLen);

            SeqExpr updSeq = context.mkConcat(firstList, context.mkUnit(pairIdx), secondList);
            arraySymbol.setSeq(updSeq);
            return true;
        }

        CollectionContent collectionContent = (CollectionContent) this.collection.getSuggestedContent();
        int idx = InstructionHandlerUtil.getIntegerFromContentValue(this.index.getContentValue());
        // An index equal to size is valid and appends: for size 3, idx 3 inserts at the end, while
        // idx 4 or -1 yields the exception value.
        if (idx > collectionContent.getValues().size() || idx < 0) {
            Value exceptionValue = new Value(IxnevioType.EXCEPTION, "java.lang.IndexOutOfBoundsException");
            this.result.copy(classLoader, exceptionValue);
            return true;
        }

        List<Value> values = collectionContent.getValues();
        // On success the result value is left untouched; only the content list gains the element.
        values.add(idx, this.element);

        return true;
    }
}
