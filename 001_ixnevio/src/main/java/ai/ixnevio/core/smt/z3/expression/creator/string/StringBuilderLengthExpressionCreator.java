/*
 * Answers StringBuilder.length in two steps. First, StringBuilderToStringExpressionCreator turns
 * the builder into a temporary string value. Then StringLengthExpressionCreator ties that string's
 * length to the result, and failure at either step fails the whole creation.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class StringBuilderLengthExpressionCreator implements ExpressionCreator {

    private final Value valueBuilder;
    private final Value resultValue;

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        // The uuid is derived from the builder's uuid, so repeated calls on one builder produce
        // the same uuid for the temporary string.
        Value strReturnValue = Value.builder()
                .ixnevioType(IxnevioType.BASIC)
                .valueType(String.class.getName())
                .uuid(valueBuilder.getUuid() + "-returnString").build();
        if (!new StringBuilderToStringExpressionCreator(valueBuilder, strReturnValue).create(z3ContextManager)) {
            return false;
        }
        return new StringLengthExpressionCreator(strReturnValue, resultValue).create(z3ContextManager);
    }
}
