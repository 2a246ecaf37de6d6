/*
 * Models orElse on an optional. The result copies the wrapped element when the optional has
 * content whose element is not NULL-typed; otherwise it falls back. A missing fallback object
 * gives a NULL value typed with the optional's generic type; otherwise the fallback is copied with
 * its suggestion listener. Unknown content is treated as an empty optional.
 */
package ai.ixnevio.core.smt.z3.expression.creator.optional;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

public class OptionalOrElseExpressionCreator implements ExpressionCreator {

    private final Value optional;
    private final Value fallback;
    private final Value result;

    public OptionalOrElseExpressionCreator(Value optional, Value fallback, Value result){
        this.optional = optional;
        this.fallback = fallback;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        // Any non-null content is cast to OptionalContent without a type check.
        if (optional.getContent() != null && ((OptionalContent)optional.getContent()).getValue().getIxnevioType() != IxnevioType.NULL)
            result.copyWithCopySuggestedListener(classLoader, ((OptionalContent)optional.getContent()).getValue());
        else if (fallback == null) {
            var value = Value.builder().ixnevioType(IxnevioType.NULL).valueType(optional.getGenericValueType()).build();
            result.copy(classLoader, value);
        } else
            result.copyWithCopySuggestedListener(classLoader, fallback);

        return true;
    }
}
