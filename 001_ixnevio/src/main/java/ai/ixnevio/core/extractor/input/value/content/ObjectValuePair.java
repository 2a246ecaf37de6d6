package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.value.Value;

/**
 * Is used for cases when we need to simultaneously get a fully filled or partially empty object representation
 * along with "raw" models of values.
 * It is useful when we need to extract some Raw values from some object.
 *
 * @param object  An object representation equivalent to the represented value. Can be a partially empty object
 * @param value   The corresponding "raw" model of values of the object
 */

public record ObjectValuePair(Object object, Value value) {
}
