/*
 * Models Optional.empty(): the return value gets optional content around a fresh NULL-typed item,
 * which is how the other optional creators here recognise an empty optional.
 */
package ai.ixnevio.core.smt.z3.expression.creator.optional;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

public class OptionalEmptyStaticExpressionCreator implements ExpressionCreator {

    private final Value returnValue;

    public OptionalEmptyStaticExpressionCreator(final Value returnValue) {
        this.returnValue = returnValue;
    }

    @Override
    public boolean create(final Z3ContextManager z3ContextManager) {
        // The null item has no uuid or value type set, because readers of the content only test
        // its NULL type.
        final Value nullValue = Value.builder()
                .ixnevioType(IxnevioType.NULL)
                .build();
        returnValue.setContent(OptionalContent.create(nullValue));
        // No input can make this fail, so it returns true every time.
        return true;
    }

}
