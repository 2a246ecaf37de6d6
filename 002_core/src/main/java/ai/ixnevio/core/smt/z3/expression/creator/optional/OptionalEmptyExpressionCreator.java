/*
 * Models creating an empty optional: create always gives the optional an OptionalContent that
 * wraps a fresh NULL-typed value, the marker for emptiness that the other optional creators test
 * with getIxnevioType() == NULL, and it never fails.
 */
package ai.ixnevio.core.smt.z3.expression.creator.optional;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

public class OptionalEmptyExpressionCreator implements ExpressionCreator {

    private final Value optional;

    public OptionalEmptyExpressionCreator(Value optional){
        this.optional = optional;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        var value = Value.builder().ixnevioType(IxnevioType.NULL).build();
        optional.setContent(OptionalContent.create(value));
        return true;
    }
}
