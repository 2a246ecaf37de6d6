/*
 * Models creating a new array from a length value. When the length is known and not zero, the
 * array gets that many fresh element values, keyed by index. Otherwise the array is tied to a
 * solver sequence whose length is constrained to equal the length expression. Both branches return
 * true.
 */
package ai.ixnevio.core.smt.z3.expression.creator.array;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqSort;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ArrayNewExpressionCreator implements ExpressionCreator {

    private final Value arrayValue;
    private final Value arrayLengthValue;

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        // A filled length of 0 fails the second test and falls to the solver branch, so an empty
        // array is modelled by a length constraint rather than an empty content map.
        if (arrayLengthValue.isFilled() && !Integer.valueOf(0).equals(arrayLengthValue.getContentValue())) {
            // we need to define array with arrayLengthValue unique Values
            String arrayValueType = TypeUtil.arrayType(arrayValue.getValueType());
            // The cast assumes the filled content is an int, e.g. a length of 3 yields indexes 0,
            // 1 and 2.
            IntStream intStream = IntStream.range(0, (int) arrayLengthValue.getContentValue());
            List<Value> values = intStream
                    .mapToObj(it -> new Value(IxnevioType.getIxnevioType(arrayValueType), arrayValueType)).
                    collect(Collectors.toCollection(ArrayList::new));
            // Each list position becomes a map key, so for length 3 the content is {0: v0, 1: v1,
            // 2: v2}.
            arrayValue.setContent(new ArrayContent(IntStream.range(0, values.size()).boxed()
                    .collect(Collectors.toMap(i -> i, values::get))));
        } else {
            SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(
                    arrayValue);
            // The sequence's current last expression is the term the length constraint applies to.
            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();
            // we need to add constraint somehow for this so that the list length will be equal with arrayLengthValue
            IntExpr indexExpression = z3ContextManager.createIntExpr(arrayLengthValue);
            // Equates the length value's integer expression with the sequence length, so the
            // solver can choose either from the other.
            z3ContextManager.addConstraint(z3ContextManager.getContext().mkEq(
                    indexExpression, z3ContextManager.getContext().mkLength(listExpr1)
            ));
        }
        return true;
    }

}
