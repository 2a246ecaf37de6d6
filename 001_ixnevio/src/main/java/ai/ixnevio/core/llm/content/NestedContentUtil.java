/*
 * Flattens or reshapes result values that arrive as Java maps, Jackson object nodes or strings.
 * getValuesFromHashMap collects leaf values into a list, and getMapValueFromHashMap rebuilds a map
 * whose keys are wrapped as {key=originalKey}. Both dispatch on the input's runtime type and hand
 * object nodes to recursive walkers that share one identity-based visited set per call.
 * getValueFromHashMap and getObjectValueOrFirstHashMapValue instead pick a single value by taking
 * the first one a map iterates.
 */
package ai.ixnevio.core.llm.content;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@UtilityClass
public class NestedContentUtil {

    /**
     * A Map input contributes its values, with List values spread one level. A String becomes a
     * one-element list. Any other type logs an error and yields an empty list.
     */
    public static List<Object> getValuesFromHashMap(Object result) {
        List<Object> values = new ArrayList<>();
        if (result instanceof Map<?, ?> resultMap) {
            values.addAll(getListValuesFromMap(resultMap));
        } else if (result instanceof ObjectNode objectNode) {
            // Object nodes return the walker's own list, built with a fresh identity set, so each
            // call starts with nothing visited.
            return getValuesFromObjectNode(objectNode, Collections.newSetFromMap(new IdentityHashMap<>()));
        } else if (result instanceof String string) {
            values.add(string);
        } else {
            log.error("Input is of unknown type {}", result.getClass().getName());
        }
        return values;
    }

    /**
     * Follows the first value of each nested map, so {a={b=5}} returns 5. An empty map at any
     * depth is returned itself, and which value counts as first depends on the map's iteration
     * order.
     */
    public static Object getValueFromHashMap(Map<?, ?> map) {
        Collection<?> collection = map.values();
        if (collection.isEmpty()){
            return map;
        }
            Object obj = collection.iterator().next();
            if (obj instanceof Map<?, ?> nestedMap) {
                return getValueFromHashMap(nestedMap);
            } else {
                return obj;
            }
    }
    private static List<Object> getListValuesFromMap(Map<?, ?> map) {
        List<Object> values = new ArrayList<>();
        for (Object value : map.values()) {
            // Only List values are spread, one level deep: {a=[1,2], b=3} gives [1, 2, 3]. Other
            // collections and nested maps are added whole.
            if (value instanceof List<?> listValue) {
                values.addAll(listValue);
            } else {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Leaves are returned as JsonNode instances, not unwrapped. The visited set compares by
     * identity, so only the same node instance met again adds nothing.
     */
    private static List<Object> getValuesFromObjectNode(ObjectNode objectNode, Set<ObjectNode> visitedNodes) {
        List<Object> values = new ArrayList<>();
        if (!visitedNodes.add(objectNode)) {
            log.warn("Circular reference detected in JSON structure.");
            return values;
        }

        objectNode.fields().forEachRemaining(entry -> {
            JsonNode value = entry.getValue();
            if (value.isObject()) {
                values.addAll(getValuesFromObjectNode((ObjectNode) value, visitedNodes));
            } else if (value.isArray()) {
                value.elements()
                        .forEachRemaining(element -> {
                            // Objects inside an array are walked. Anything else, including a
                            // nested array, is added as a single node.
                            if(element.isObject()) {
                                values.addAll(getValuesFromObjectNode((ObjectNode) element, visitedNodes));
                            } else {
                                values.add(element);
                            }
                        });
            } else {
                values.add(value);
            }
        });

        return values;
    }


    /**
     * A Map input keeps its values, but each key is wrapped in a new map {key=originalKey}. A
     * String is only logged and, like an unknown type, gives an empty map.
     */
    public static Map<Object, Object> getMapValueFromHashMap(Object result) {
        Map<Object, Object> values = new HashMap<>();
        if (result instanceof Map<?, ?> resultMap) {
            for(Map.Entry<?, ?> entry : resultMap.entrySet()){
                Map<String, Object> keyObject = new HashMap<>();
                keyObject.put("key", entry.getKey());
                values.put(keyObject, entry.getValue());
            }
        } else if (result instanceof ObjectNode objectNode) {
            return convertObjectNodeToMap(objectNode, Collections.newSetFromMap(new IdentityHashMap<>()));
        } else if (result instanceof String str) {
            log.info("String value {}", str);
        } else {
            log.error("Input is of unknown type {} for conversion to Map", result.getClass().getName());
        }
        return values;
    }

    private static Map<Object, Object> convertObjectNodeToMap(ObjectNode objectNode, Set<ObjectNode> visitedNodes) {
        Map<Object, Object> resultMap = new HashMap<>();

        // Check for circular references
        if (!visitedNodes.add(objectNode)) {
            log.warn("Circular reference detected in JSON structure.");
            return resultMap;
        }

        objectNode.fields().forEachRemaining(entry -> {
            Map<String, Object> keyObject = new HashMap<>();
            keyObject.put("key", entry.getKey());
            JsonNode jsonNode = entry.getValue();
            if (jsonNode.isObject()) {
                resultMap.put(keyObject, convertObjectNodeToMap((ObjectNode) entry.getValue(), visitedNodes));
            } else if (jsonNode.isArray()) {
                ObjectMapper objectMapper = new ObjectMapper();
                // Jackson's convertValue turns the array into a plain Java List, so objects inside
                // it become maps with ordinary string keys, not the wrapped keys used here.
                resultMap.put(keyObject, objectMapper.convertValue(jsonNode, List.class));
            }  else {
                // Scalars are stored as text, so the number 42 becomes "42" and a JSON null
                // becomes "null".
                resultMap.put(keyObject, jsonNode.asText());
            }
        });
        return resultMap;
    }

    public static String getObjectValueOrFirstHashMapValue(Object objectValue) {
        // Only a HashMap with at least one value is unwrapped, to its first value's toString. Any
        // other object, including other Map types, is returned as its own toString.
        if (objectValue instanceof HashMap<?, ?> hashMapValue && !hashMapValue.values().isEmpty()) {
            return hashMapValue.values().stream().findFirst().get().toString();
        }
        return objectValue.toString();
    }
}
