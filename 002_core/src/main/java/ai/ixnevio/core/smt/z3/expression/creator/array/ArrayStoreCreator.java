/*
 * Encodes a Java array write. If the content or the index is not concrete, the array becomes a Z3
 * sequence term whose element at the index is replaced by a marker expression. That marker is
 * mapped to the stored value in the array symbol's expression map, and the symbol's sequence is
 * then swapped for the rebuilt one. When content and index are both concrete, the value is put
 * straight into the content map. If the index is out of range, the stored value itself becomes an
 * exception value instead.
 */
package ai.ixnevio.core.smt.z3.expression.creator.array;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqExpr;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ArrayStoreCreator implements ExpressionCreator {

    private final Value array;
    private final Value index;
    private final Value value;

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        if (array == null)
            return false;
        if (array.getIxnevioType() == IxnevioType.NULL)
            return true;

        if (array.getSuggestedContent() == null || index.getContentValue() == null) {
            // Encode the array as a list of values
            ArraySymbol array_coll_expr;
            if (array.getSuggestedContent() == null) {
                array_coll_expr = solver.createArrayCollectionExpr(array);
            } else {
                // Concrete content with a symbolic index is turned into a sequence built from that
                // content. The suggested content is cleared, so later length, load and store calls
                // on this array take the sequence path.
                array_coll_expr = solver.createCollectionFromValue(array);
                array.setSuggestedContent(null);
            }
            Expr seq = array_coll_expr.getSeq();
            Context ctx = solver.getContext();
            IntExpr indexExpr = solver.getIntExpr(index);

            /* indexExpr < arr(length) */
            Expr lengthExprBV2Int = ctx.mkLength(seq);
            BoolExpr lt = ctx.mkLt(indexExpr, (Expr<IntSort>) (Expr) lengthExprBV2Int);
            solver.addAssertion(lt);

            /* indexExpr >= 0 */
            // only constrain the index to be non-negative when it is not already filled
            if (!index.isFilled()) {
                BoolExpr gt = ctx.mkGe(indexExpr, ctx.mkInt(0));
                solver.addAssertion(gt);
            }

            Expr arrayElementAtIndexExpr = ctx.mkNth(seq, indexExpr);

            // replace the element at the index by an offset marker that is mapped to the stored value
            ArithExpr add = ctx.mkAdd(arrayElementAtIndexExpr, ctx.mkInt(1000));

            // Z3 extract takes an offset and a length. For length 5 and index 2, the new sequence
            // is elements 0 and 1, then the marker, then 2 elements starting at 3, so its length
            // stays 5.
            SeqExpr AtArrPlusOne = solver.getContext().mkConcat(
                    ctx.mkExtract(seq, ctx.mkInt(0), indexExpr),
                    ctx.mkUnit(add),
                    ctx.mkExtract(seq, ctx.mkAdd(indexExpr, ctx.mkInt(1)),
                            ctx.mkSub((Expr<IntSort>) (Expr) lengthExprBV2Int, indexExpr, ctx.mkInt(1))));
            /* Store in the expressionValues map */
            array_coll_expr.getExpressionValues().put(add, value);
            // Replacing the symbol's sequence means later reads through this symbol use the
            // rebuilt term that contains the marker.
            array_coll_expr.setSeq(AtArrPlusOne);
        } else {
            ArrayContent content = (ArrayContent) (array.getSuggestedContent());
            int indexInt = InstructionHandlerUtil.getIntegerFromContentValue(index.getContentValue());
            if ((indexInt >= content.getValues().size() || indexInt < 0)) {
                Value indexOutOfBoundsExceptionVal= new Value(IxnevioType.EXCEPTION, "java.lang.ArrayIndexOutOfBoundsException");
                // Here the written value, not the array, is overwritten with the exception value.
                value.copy(classLoader, indexOutOfBoundsExceptionVal);
            } else {
                content.getValues().put(indexInt, value);
            }
        }
        return true;
    }
}
