/*
 * Models Java array creation. An unfilled size, or a size whose content is Integer 0, makes the
 * array a Z3 sequence whose length is asserted equal to the size term. Any other filled size
 * yields concrete content with one fresh value per slot.
 */
package ai.ixnevio.core.smt.z3.expression.creator.array;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class NewArrayCreator implements ExpressionCreator {

    private final Value array;
    private final Value size;

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        // Integer.valueOf(0).equals keeps this check false, without throwing, for a null or
        // non-Integer content value.
        if (!size.isFilled() || Integer.valueOf(0).equals(size.getContentValue())) {
            Expr seq = solver.createArrayCollectionExpr(array).getSeq();
            IntExpr sizeExpr = solver.getIntExpr(size);
            solver.addAssertion(solver.getContext().mkEq(sizeExpr, solver.getContext().mkLength(seq)));
        } else {
            String newArrayType = TypeUtil.arrayType(array.getValueType());
            // The cast needs Integer content. For size 3, three values of the type named by
            // TypeUtil.arrayType are created and keyed 0, 1 and 2 in the content map.
            List<Value> values = IntStream.range(0, (Integer) size.getContentValue())
                    .mapToObj(i -> new Value(IxnevioType.getIxnevioType(classLoader, newArrayType), newArrayType))
                    .collect(Collectors.toCollection(ArrayList::new));
            array.setContent(new ArrayContent(
                    IntStream.range(0, values.size()).boxed().collect(Collectors.toMap(Function.identity(), values::get))));
        }
        return true;
    }
}
