/*
 * Models Optional.filter on top of the shared handler: the predicate's result decides whether the
 * original optional passes through or an empty optional is returned.
 */
package ai.ixnevio.core.smt.z3.expression.creator.optional;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;

public class OptionalFilterExpressionCreator extends OptionalHandlerExpressionCreator {

    @Override
    protected void handleSpecific(final Value valueExpectedToBeReturned, final Value returnValue, final Value optionalValue) {
        // Only a content value equal to Boolean.TRUE keeps the optional; false, null or a result
        // without content gives empty.
        if (Boolean.TRUE.equals(returnValue.getContentValue())) {
            valueExpectedToBeReturned.copyWithCopySuggestedListener(optionalValue);
        } else {
            valueExpectedToBeReturned.setContent(new OptionalContent(createNullValue(valueExpectedToBeReturned)));
        }
    }
}
