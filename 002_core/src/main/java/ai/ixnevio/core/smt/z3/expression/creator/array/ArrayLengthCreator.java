/*
 * Binds the length of an array value for the solver. Known array content gives a concrete size;
 * otherwise the length is the symbolic length of the array's sequence term. A null array reference
 * returns false, a value of NULL type returns true without any constraint, and any other non-array
 * type returns false.
 */
package ai.ixnevio.core.smt.z3.expression.creator.array;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ArrayLengthCreator implements ExpressionCreator {

    private final Value array;
    private final Value length;

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        if (array == null)
            return false;
        if (array.getIxnevioType() == IxnevioType.NULL)
            return true;
        if (array.getIxnevioType() != IxnevioType.ARRAY)
            return false;

        if (array.getSuggestedContent() == null) {
            ArraySymbol array_expr = solver.createArrayCollectionExpr(array);

            Expr arrayBV2Int = array_expr.getSeq();
            Context ctx = solver.getContext();
            //store the size of list in the length
            solver.assignExpression(ctx.mkLength(arrayBV2Int), length);
        } else {
            // With concrete content, the size of its index-to-value map becomes the length
            // directly, and no Z3 term is created. For example, three stored entries give length
            // 3.
            ArrayContent contentValues = (ArrayContent) array.getSuggestedContent();
            int size = contentValues.getValues().size();
            length.setContent(RegularContent.create(size));
        }

        return true;
    }
}
