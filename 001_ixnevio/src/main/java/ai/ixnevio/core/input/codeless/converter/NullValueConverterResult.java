/*
 * Fixed conversion result for a null value, rendered as the literal expression "null".
 */
package ai.ixnevio.core.input.codeless.converter;

import ai.ixnevio.core.extractor.input.value.Value;

import java.util.List;
import java.util.Set;

public class NullValueConverterResult extends ValueConverterResult {

    public NullValueConverterResult(Value value) {
        // There is no uuid, no inputs and no links, and complexObject is false. getIdReference
        // therefore returns "null" and getCurrentAsInputOutput returns null, while the value is
        // still recorded as analyzed.
        super(null, "null", Set.of(), Set.of(), List.of(value), false);
    }

}
