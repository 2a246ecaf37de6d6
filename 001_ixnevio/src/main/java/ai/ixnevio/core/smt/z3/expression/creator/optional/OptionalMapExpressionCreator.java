/*
 * Models Optional.map: the mapper lambda's result is wrapped in new optional content on the
 * expected return, making it a present optional around that result.
 */
package ai.ixnevio.core.smt.z3.expression.creator.optional;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;

public class OptionalMapExpressionCreator extends OptionalHandlerExpressionCreator {


    @Override
    protected void handleSpecific(final Value valueExpectedToBeReturned, final Value returnValue, final Value optionalValue) {
        valueExpectedToBeReturned.setContent(new OptionalContent(returnValue));
    }
}
