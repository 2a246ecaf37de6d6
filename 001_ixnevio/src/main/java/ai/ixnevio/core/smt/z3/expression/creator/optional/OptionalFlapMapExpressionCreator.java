/*
 * Models Optional.flatMap: the mapper's result, already an optional, becomes the expected return
 * as it is, with no extra wrapping.
 */
package ai.ixnevio.core.smt.z3.expression.creator.optional;

import ai.ixnevio.core.extractor.input.value.Value;

public class OptionalFlapMapExpressionCreator extends OptionalHandlerExpressionCreator {

    @Override
    protected void handleSpecific(final Value valueExpectedToBeReturned, final Value returnValue, final Value optionalValue) {
        valueExpectedToBeReturned.copyWithCopySuggestedListener(returnValue);
    }

}
