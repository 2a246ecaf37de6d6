/*
 * Encodes a Java array read. When the array content or the index is not concrete, the array is
 * treated as a Z3 sequence and the index is bounded by the sequence length. The element term is
 * then either matched to a value already recorded for that index, or registered in the array
 * symbol's expression map with the result value. When content and index are both concrete, the
 * element is copied directly, or the result becomes an out-of-bounds exception value.
 */
package ai.ixnevio.core.smt.z3.expression.creator.array;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntSort;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ArrayLoadCreator implements ExpressionCreator {

    private final Value array;
    private final Value index;
    private final Value result;

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        if (array == null)
            return false;
        if (array.getIxnevioType() == IxnevioType.NULL)
            return true;
        if (array.getIxnevioType() != IxnevioType.ARRAY)
            return false;
        if (array.getSuggestedContent() == null || index.getContentValue() == null) {
            // Encode the array as a list of values
            ArraySymbol array_coll_expr = solver.createArrayCollectionExpr(array);
            Expr seq = array_coll_expr.getSeq();
            Context ctx = solver.getContext();
            IntExpr indexExpr = solver.getIntExpr(index);
            /* indexExpr < arr(length) */
            Expr lengthExprBV2Int = ctx.mkLength(seq);
            BoolExpr lt = ctx.mkLt(indexExpr, (Expr<IntSort>) (Expr) lengthExprBV2Int);
            // This assertion keeps only models whose index lies inside the sequence, so the nth
            // term below never refers past the end.
            solver.addAssertion(lt);
            // only constrain the index to be non-negative when it is not already filled
            if (!index.isFilled()) {
                BoolExpr gt = ctx.mkGe(indexExpr, ctx.mkInt(0));
                solver.addAssertion(gt);
            }

            // reuse a value already known for this index, if any
            Value processedValue = array_coll_expr.readElement(indexExpr, ctx);
            // A null answer means no value is recorded for this index. The nth term is then stored
            // in the expression map with result as its value.
            if (processedValue == null) {
                Expr arrayElementAtIndexExpr = ctx.mkNth(seq, indexExpr);
                array_coll_expr.getExpressionValues().put(arrayElementAtIndexExpr, result);
            } else {
                result.copyWithCopySuggestedListener(classLoader, processedValue);
            }
        } else {
            ArrayContent content = (ArrayContent) (array.getSuggestedContent());
            int indexInt = InstructionHandlerUtil.getIntegerFromContentValue(index.getContentValue());
            // Both bounds are checked against the map size, so index 3 of a three-entry array
            // takes the exception branch.
            if ((indexInt < content.getValues().size() && indexInt >= 0)) {
                result.copyWithCopySuggestedListener(classLoader, content.getValues().get(indexInt));
            } else {
                // The result is overwritten by an exception-typed value that carries the exception
                // class name in place of an element.
                Value indexOutOfBoundsExceptionVal= new Value(IxnevioType.EXCEPTION, "java.lang.ArrayIndexOutOfBoundsException");
                result.copy(classLoader, indexOutOfBoundsExceptionVal);
            }
        }

        return true;
    }
}
