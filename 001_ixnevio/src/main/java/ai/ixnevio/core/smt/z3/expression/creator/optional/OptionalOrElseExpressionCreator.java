/*
 * Models Optional.orElse: a known present optional returns its item; otherwise the fallback
 * argument is returned, or a null value typed by the optional's generic type when there is no
 * argument value. An optional with no content is treated like an empty one, so the fallback is
 * chosen.
 */
package ai.ixnevio.core.smt.z3.expression.creator.optional;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

public class OptionalOrElseExpressionCreator implements ExpressionCreator {

    private final Value optionalValue;
    private final Value parameterValue;
    private final Value returnValue;
    public OptionalOrElseExpressionCreator(final Value optionalValue, final Value parameterValue, final Value returnValue) {
        this.optionalValue = optionalValue;
        this.parameterValue = parameterValue;
        this.returnValue = returnValue;
    }

    @Override
    public boolean create(final Z3ContextManager z3ContextManager) {
        // Present means content exists and its item is not NULL-typed; content is assumed to be
        // optional content.
        if (optionalValue.getContent() != null && ((OptionalContent) optionalValue.getContent()).getValue().getIxnevioType() != IxnevioType.NULL) {
            returnValue.copyWithCopySuggestedListener(((OptionalContent) optionalValue.getContent()).getValue());
        } else if (parameterValue == null) {
            // The null result takes the optional's generic type as its value type so it keeps the
            // item's type.
            final Value nullValue = Value.builder()
                    .ixnevioType(IxnevioType.NULL)
                    .valueType(optionalValue.getGenericValueType())
                    .build();
            returnValue.copy(nullValue);
        } else {
            returnValue.copyWithCopySuggestedListener(parameterValue);
        }
        return true;
    }

}
