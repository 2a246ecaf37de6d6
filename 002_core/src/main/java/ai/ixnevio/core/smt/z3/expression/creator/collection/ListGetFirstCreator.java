/*
 * Models reading the first element of a list into element. With concrete suggested content,
 * element copies index 0, or becomes NULL type when the list is empty. A symbolic list of depth
 * zero gets element registered as the pair for key 0, with solver assertions tying it to the head
 * of the sequence. A deeper symbolic list instead copies the value already stored under key 0.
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

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntNum;

import java.util.Map;

/**
 * Returns the first element of the list.
 *
 * <p>
 * If the list is empty, the element becomes null.
 * </p>
 *
 */
public class ListGetFirstCreator implements ExpressionCreator {
    private final Value list;
    /**
     * Output value that receives the first element or becomes NULL type.
     */
    private final Value element;

    public ListGetFirstCreator(Value list, Value element) {
        this.list = list;
        this.element = element;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        Boolean isThrowByIXNEVIO = ExpressionCreatorUtil.checkCollectionValue(list, solver);
        if (isThrowByIXNEVIO != null) return isThrowByIXNEVIO;
        if (list.getSuggestedContent() != null) {
            CollectionContent content = (CollectionContent) list.getSuggestedContent();
            // An empty concrete list gives a NULL-typed element rather than an exception.
            if (content.getValues().size() == 0) {
                element.setIxnevioType(IxnevioType.NULL);
            } else {
                Value firstElement = content.getValues().get(0);
                element.copy(classLoader, firstElement);
            }
        } else {
            ArraySymbol arraySymbol = solver.createArrayCollectionExpr(list);
            Expr list = arraySymbol.getSeq();
            Context ctx = solver.getContext();
            Value key = ValueCreator.createValueInt(0);
            // At depth zero no pair exists yet, so element itself is registered under key 0 and
            // the solver must keep the sequence non-empty with its head equal to that pair's
            // index; depth then becomes 1, so a later call takes the lookup branch instead.
            if (arraySymbol.getDepth() == 0) {
                Value pair = Value.builder().ixnevioType(IxnevioType.PAIR).content(new PairContent(key, element)).build();
                Integer index = solver.registerPairIndex(pair, arraySymbol);
                IntNum indexExpr = ctx.mkInt(index);
                IntNum zero = ctx.mkInt(0);
                solver.addAssertion(ctx.mkLt(zero, ctx.mkLength(list)));
                solver.addAssertion(ctx.mkEq(ctx.mkNth(list, zero), indexExpr));
                arraySymbol.incrementDepth();
            } else {
                // With depth above zero the entry under key 0 is expected to exist; a missing
                // entry, value or content makes create return false instead of copying.
                Map.Entry<Integer, Value> entry = arraySymbol.findEntryByKey(key);
                if (entry == null || entry.getValue() == null || entry.getValue().getContent() == null) return false;
                Value value = ((PairContent)entry.getValue().getContent()).getValue();
                // Copies with copyWithCopySuggestedListener, unlike the plain copy used in the
                // concrete branch.
                element.copyWithCopySuggestedListener(classLoader, value);
            }
        }
        return true;
    }
}
