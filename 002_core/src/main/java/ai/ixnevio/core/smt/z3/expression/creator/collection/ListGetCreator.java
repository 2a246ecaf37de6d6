/*
 * Models List.get by filling output with the element at an index. A concrete list with a filled
 * index is read directly, giving an IndexOutOfBoundsException value when the index is out of
 * range. A concrete list with an unknown index pins the index to 0 and reads the first element. A
 * symbolic list gets an assertion that the index lies within the sequence. The pair already
 * registered for that index is reused, or a new (index, output) pair is registered, and the
 * sequence is asserted to hold that pair's id at the index.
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

import java.util.List;
import java.util.Map;

public class ListGetCreator implements ExpressionCreator {
    private final Value collection;
    private final Value index;
    private final Value output;

    public ListGetCreator(Value collection, Value index, Value output) {
        this.collection = collection;
        this.index = index;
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

        if (this.collection.getSuggestedContent() != null && this.index.isFilled()) {
            CollectionContent collectionContent = (CollectionContent) this.collection.getSuggestedContent();
            List<Value> values = collectionContent.getValues();
            int idx = InstructionHandlerUtil.getIntegerFromContentValue(this.index.getContentValue());
            if (idx < 0 || idx >= values.size()) {
                Value exceptionValue = new Value(IxnevioType.EXCEPTION, "java.lang.IndexOutOfBoundsException");
                this.output.copy(classLoader, exceptionValue);
            } else {
                // Elements are copied with copyWithCopySuggestedListener, while the exception
                // value uses plain copy.
                this.output.copyWithCopySuggestedListener(classLoader, values.get(idx));
            }
        } else {
            Context context = solver.getContext();

            if (this.collection.getSuggestedContent() != null) {
                IntExpr idxExpr = solver.getIntExpr(this.index);
                // With a concrete list but an unknown index, only index 0 is explored: for [a, b]
                // the index is constrained to 0 and output becomes a, and for [] output becomes
                // the exception value.
                solver.addAssertion(context.mkEq(idxExpr, context.mkInt(0)));

                CollectionContent content = (CollectionContent) this.collection.getSuggestedContent();
                List<Value> values = content.getValues();
                if (values.isEmpty()) {
                    Value exceptionValue = new Value(IxnevioType.EXCEPTION, "java.lang.IndexOutOfBoundsException");
                    this.output.copy(classLoader, exceptionValue);
                } else {
                    this.output.copyWithCopySuggestedListener(classLoader, values.get(0));
                }

                return true;
            }

            ArraySymbol arraySymbol = solver.createArrayCollectionExpr(this.collection);
            Expr seq = arraySymbol.getSeq();
            IntExpr idxExpr = solver.getIntExpr(this.index);

            // Only an unfilled index gets the lower bound of 0 here. The upper bound against the
            // sequence length is asserted in both cases.
            if (!this.index.isFilled()) {
                solver.addAssertion(context.mkGe(idxExpr, context.mkInt(0)));
            }
            solver.addAssertion(context.mkLt(idxExpr, context.mkLength(seq)));

            // Looking up the index first ties two gets at the same index to one entry: the second
            // get copies the value that the first one registered instead of creating a new pair.
            Map.Entry<Integer, Value> arrayEntry = arraySymbol.findEntryByKey(this.index);
            Integer elementIdx;
            if (arrayEntry == null) {
                Value pairValue = Value.builder()
                        .ixnevioType(IxnevioType.PAIR)
                        .content(new PairContent(this.index, this.output))
                        .build();
                elementIdx = solver.registerPairIndex(pairValue, arraySymbol);
            } else {
                elementIdx = arrayEntry.getKey();
                Value element = ((PairContent) arrayEntry.getValue().getContent()).getValue();
                this.output.copyWithCopySuggestedListener(classLoader, element);
            }

            IntNum elementNum = context.mkInt(elementIdx);
            // Asserting that nth(seq, index) equals the entry id links the symbolic position to
            // the pair that holds output.
            solver.addAssertion(context.mkEq(context.mkNth(seq, idxExpr), elementNum));
        }
        return true;
    }
}
