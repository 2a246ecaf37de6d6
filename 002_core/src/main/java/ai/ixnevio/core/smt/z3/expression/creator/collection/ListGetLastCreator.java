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
 * It returns the last element of a list in Java.
 * This method is specific to the List interface in Java.
 * It retrieves the last element of the list.
 */
public class ListGetLastCreator implements ExpressionCreator {
    private final Value list;
    private final Value result;

    public ListGetLastCreator(Value list, Value result) {
        this.list = list;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        Boolean isThrowByIXNEVIO = ExpressionCreatorUtil.checkCollectionValue(list, solver);
        if (isThrowByIXNEVIO != null) return isThrowByIXNEVIO;
        if (list.getSuggestedContent() != null) {
            CollectionContent content = (CollectionContent) list.getSuggestedContent();
            int size = content.getValues().size();
            // An empty concrete list leaves result unchanged.
            if (size > 0) {
                Value lastElement = content.getValues().get(size - 1);
                result.copy(classLoader, lastElement);
            }
        } else {
            ArraySymbol arraySymbol = solver.createArrayCollectionExpr(list);
            Expr list = arraySymbol.getSeq();
            Context ctx = solver.getContext();
            // At depth 0 result is registered under key 0, and the solver must keep the sequence
            // non-empty with its last position pointing at that pair. The depth then becomes 1.
            if (arraySymbol.getDepth() == 0) {
                Value key = ValueCreator.createValueInt(0);
                Value pair = Value.builder().ixnevioType(IxnevioType.PAIR).content(new PairContent(key, result)).build();
                Integer index = solver.registerPairIndex(pair, arraySymbol);
                IntNum indexExpr = ctx.mkInt(index);
                IntNum zero = ctx.mkInt(0);
                solver.addAssertion(ctx.mkLt(zero, ctx.mkLength(list)));
                solver.addAssertion(ctx.mkEq(ctx.mkNth(list, ctx.mkSub(ctx.mkLength(list), ctx.mkInt(1))), indexExpr));
                arraySymbol.incrementDepth();
            } else {
                // The last key is depth minus one. For example, depth 3 looks up key 2. That entry
                // need not sit last in the symbolic list (getFirst registers key 0 at the head), so
                // the solver must also keep its id in the last position.
                Value key = ValueCreator.createValueInt(arraySymbol.getDepth() - 1);
                Map.Entry<Integer, Value> entry = arraySymbol.findEntryByKey(key);
                solver.addAssertion(ctx.mkEq(ctx.mkNth(list, ctx.mkSub(ctx.mkLength(list), ctx.mkInt(1))),
                        ctx.mkInt(entry.getKey())));
                Value value = ((PairContent)entry.getValue().getContent()).getValue();
                result.copyWithCopySuggestedListener(classLoader, value);
            }
        }
        return true;
    }
}
