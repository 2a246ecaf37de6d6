/*
 * Models Optional.ofNullable: the optional gets an OptionalContent wrapping the given value, or,
 * when no value object is supplied, a fresh NULL-typed value that the optional creators read as
 * empty. create never fails.
 */
package ai.ixnevio.core.smt.z3.expression.creator.optional;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

public class OptionalOfNullableExpressionCreator implements ExpressionCreator {

    private final Value value;
    private final Value optional;

    public OptionalOfNullableExpressionCreator(Value value, Value optional){
        this.value = value;
        this.optional = optional;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        if (value == null) {
            // This local shadows the null field.
            var value = Value.builder().ixnevioType(IxnevioType.NULL).build();
            optional.setContent(OptionalContent.create(value));
        }else
            optional.setContent(OptionalContent.create(value));
        return true;
    }
}
