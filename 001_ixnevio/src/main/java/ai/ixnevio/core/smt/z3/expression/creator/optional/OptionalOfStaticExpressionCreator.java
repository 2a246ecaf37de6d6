/*
 * Models Optional.of: the return value gets optional content wrapping the argument, or a null item
 * when there is no argument value.
 */
package ai.ixnevio.core.smt.z3.expression.creator.optional;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

public class OptionalOfStaticExpressionCreator implements ExpressionCreator {

    private final Value parameterValue;
    private final Value returnValue;
    public OptionalOfStaticExpressionCreator(final Value parameterValue, final Value returnValue) {
        this.parameterValue = parameterValue;
        this.returnValue = returnValue;
    }

    @Override
    public boolean create(final Z3ContextManager z3ContextManager) {
        // A missing argument value yields an empty optional here rather than an exception value.
        if (parameterValue == null) {
            final Value nullValue = Value.builder().ixnevioType(IxnevioType.NULL).build();
            returnValue.setContent(OptionalContent.create(nullValue));
            return true;
        }
        // The argument becomes the item, so a NULL-typed argument reads as empty to the other
        // creators.
        returnValue.setContent(OptionalContent.create(parameterValue));
        return true;
    }
}
