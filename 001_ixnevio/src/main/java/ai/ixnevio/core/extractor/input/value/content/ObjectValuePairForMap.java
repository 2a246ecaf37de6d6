package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.value.Value;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Is used for cases when we need to simultaneously get a fully filled or partially empty object representation
 * along with "raw" models of values.
 * It is useful when we need to extract some Raw values from some map.
 *
 * @param objectPair An object representation equivalent to the represented value. Can be partially empty objects
 * @param valuePair  The corresponding "raw" model of values of the corresponding key and value objects
 */
public record ObjectValuePairForMap(ImmutablePair<Object, Object> objectPair, ImmutablePair<Value, Value> valuePair) {
}
