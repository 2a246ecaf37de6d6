/*
 * Models Optional.get(): a known present optional yields its item, a known empty one yields a
 * NoSuchElementException value, and an optional with no content yet is made present by taking the
 * return value as its item.
 */
package ai.ixnevio.core.smt.z3.expression.creator.optional;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

public class OptionalGetExpressionCreator implements ExpressionCreator {

    private final Value optionalValue;
    private final Value returnValue;

    public OptionalGetExpressionCreator(final Value optionalValue, final Value returnValue) {
        this.optionalValue = optionalValue;
        this.returnValue = returnValue;
    }

    @Override
    public boolean create(final Z3ContextManager z3ContextManager) {
        // Without a receiver value nothing can be modelled, so false is returned.
        if (optionalValue == null) {
            return false;
        }
        // The cast assumes any content on this value is optional content.
        final OptionalContent optionalContent = (OptionalContent) optionalValue.getContent();
        if (optionalContent != null) {
            if (optionalContent.getValue().getIxnevioType() != IxnevioType.NULL) {
                returnValue.copyWithCopySuggestedListener(optionalContent.getValue());
            } else {
                final Value exceptionValue = new Value(IxnevioType.EXCEPTION, "java.util.NoSuchElementException");
                returnValue.copy(exceptionValue);
            }
        } else {
            // No content means presence is still open; making the return value the item commits
            // the optional to present and links the two values.
            optionalValue.setContent(OptionalContent.create(returnValue));
        }
        return true;
    }

}
