package ai.ixnevio.core.llm;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.experimental.UtilityClass;

/**
 * Values the LLM gave for one path of a method, kept until the path is solved again. A value is
 * stored under the class name, the method signature and the path id, and inside that by the uuid
 * of the value it fills (or the variable name when the value has no uuid). Paths are solved on
 * several threads at once, so the store is thread safe.
 */
@UtilityClass
public class PathToValueMap {

    private static final Map<String, Map<String, Object>> VALUES_BY_PATH = new ConcurrentHashMap<>();

    public static void putValueToMap(String className, String pathId, String uuid, Object value,
                                     String methodSignature) {
        VALUES_BY_PATH.computeIfAbsent(pathKey(className, methodSignature, pathId),
                key -> Collections.synchronizedMap(new HashMap<>())).put(uuid, value);
    }

    /**
     * Null when nothing was stored for this value.
     */
    public static Object getValueFromMap(String className, String pathId, String uuid, String methodSignature) {
        Map<String, Object> values = VALUES_BY_PATH.get(pathKey(className, methodSignature, pathId));
        return values == null ? null : values.get(uuid);
    }

    /**
     * Drops every value stored for one path of one method.
     */
    public static void clearMap(String className, String methodSignature, String pathId) {
        VALUES_BY_PATH.remove(pathKey(className, methodSignature, pathId));
    }

    public static void clear() {
        VALUES_BY_PATH.clear();
    }

    private static String pathKey(String className, String methodSignature, String pathId) {
        return className + '#' + methodSignature + '#' + pathId;
    }
}
