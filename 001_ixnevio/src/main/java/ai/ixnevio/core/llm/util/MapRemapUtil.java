/*
 * Builds a new map by renaming keys: each target key takes the value stored under its source key
 * in another map.
 */
package ai.ixnevio.core.llm.util;

import java.util.HashMap;
import java.util.Map;

public final class MapRemapUtil {

    public static final boolean enabled = true;

    private MapRemapUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Source keys missing from values are skipped, so mapping {a→x} over {x:1, y:2} yields {a:1}.
     * The values map is only read, and a null value stored under a source key is still copied.
     */
    public static Map<String, Object> remapValues(Map<String, Object> values, Map<String, String> keyToSourceKeyMap) {
        Map<String, Object> updatedValues = new HashMap<>();
        keyToSourceKeyMap.forEach((key, sourceKey) -> {
            if (values.containsKey(sourceKey)) {
                updatedValues.put(key, values.get(sourceKey));
            }
        });

        return updatedValues;
    }
}
