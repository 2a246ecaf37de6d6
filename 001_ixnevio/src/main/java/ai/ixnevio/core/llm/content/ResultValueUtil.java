/*
 * Static helpers that reshape a raw result value, a HashMap, into a flat value list, a map with
 * wrapped keys, or one string.
 */
package ai.ixnevio.core.llm.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ResultValueUtil {
    private ResultValueUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * List values are spread into their elements, so {a=[1,2], b=3} gives 1, 2, 3 in map iteration
     * order; input that is not a HashMap throws IllegalArgumentException.
     */
    @SuppressWarnings("java:S3776")
    public static List<Object> flattenValues(Object input) {
        List<Object> result = new ArrayList<>();
        if (input instanceof HashMap<?, ?> map) {
            for (Object value : map.values()) {
                if (value instanceof List<?> list) {
                    result.addAll(list);
                } else {
                    result.add(value);
                }
            }
        } else {
            throw new IllegalArgumentException("Input is not a HashMap");
        }
        return result;
    }

    /**
     * Each key k becomes a new map {key=k} that is mapped to the original value, so a key reaches
     * a content creator as a map, just as a value does.
     */
    public static Map<Object, Object> wrapMapKeys(Object input) {
        Map<Object, Object> result = new HashMap<>();
        if (input instanceof HashMap<?, ?> map) {
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) map).entrySet()) {
                Map<Object, Object> keyWrapper = new HashMap<>();
                keyWrapper.put("key", entry.getKey());
                result.put(keyWrapper, entry.getValue()); // Correctly maps the wrapped key to the original value
            }
        } else {
            throw new IllegalArgumentException("Input is not a HashMap");
        }
        return result;
    }

    /**
     * A non-empty HashMap yields its first iterated value as a string, so {v=42} gives "42"; any
     * other input, including an empty map, uses its own toString.
     */
    public static String firstValueAsString(Object input) {
        if (input instanceof HashMap<?, ?> map && !map.values().isEmpty()) {
            var firstValue = map.values().stream().findFirst().get();
            return firstValue.toString();
        }
        return input.toString();
    }

}
