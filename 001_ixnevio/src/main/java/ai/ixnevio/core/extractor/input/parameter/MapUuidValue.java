/*
 * Indexes values by uuid in insertion order. A repeated uuid keeps the last value, and a lookup
 * with a null or unknown uuid returns null.
 */
package ai.ixnevio.core.extractor.input.parameter;

import ai.ixnevio.core.extractor.input.value.Value;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapUuidValue {
    private final Map<String, Value> mapAllValues;

    MapUuidValue(List<Value> allValues) {
        mapAllValues = new LinkedHashMap<>();
        allValues.forEach(v -> mapAllValues.put(v.getUuid(), v));
    }

    public Value getValue(String uuidValue) {
        return uuidValue == null ? null : mapAllValues.get(uuidValue);
    }
}
