package ai.ixnevio.core.llm.prompt;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the model's JSON answer into nested maps keyed by variable name.
 */
public final class MessageContentParser {

	private static final Logger log = LoggerFactory.getLogger(MessageContentParser.class);

	/**
	 * Parses the message content as JSON into a result map. On a
	 * JsonParseException it retries once with the content serialized as a JSON
	 * string; other errors are only logged.
	 *
	 * @param content message content to be parsed
	 * @return map of parsed values
	 */
	public static Map<String, Object> extractKeyValuePairs(final String content) {
		final ObjectMapper objectMapper = new ObjectMapper();
		final Map<String, Object> resultsMap = new HashMap<>();
		try {
			JsonNode jsonNode = objectMapper.readTree(content);
			processJsonNode(jsonNode, resultsMap);
		} catch (IOException e) {
			log.error("Error parsing JSON: " + e.getMessage(), e);
			// The retry wraps the raw content as a JSON string, so it parses to a text node stored
			// under "value". For example, {a:1 gives {"value": "{a:1"}. Other IO errors leave the
			// map empty.
			if (e instanceof JsonParseException) {
				try {
					JsonNode jsonNode = objectMapper.readTree(objectMapper.writeValueAsString(content));
					processJsonNode(jsonNode, resultsMap);
				} catch (JsonProcessingException jpe) {
					log.error("Retry failed Error parsing JSON: " + e.getMessage(), e);
				}
			}
		}
		return resultsMap;
	}

	/**
	 * Helper method for processing JsonNodes
	 *
	 * @param jsonNode  node to be processed
	 * @param resultMap result map to be populated
	 */
	private static void processJsonNode(JsonNode jsonNode, Map<String, Object> resultMap) {
		// An object maps each field to its own nested map, so {"int x": 5} gives {"x": {"value":
		// "5"}}. A duplicate name after trimming, such as "int x" and "long x", keeps the later
		// field.
		if (jsonNode.isObject()) {
			// Check if the JsonNode is an object
			Iterator<Map.Entry<String, JsonNode>> fields = jsonNode.fields();
			while (fields.hasNext()) {
				// Iterate over each field in the object
				Map.Entry<String, JsonNode> field = fields.next();
				String variableName = extractVariableName(field.getKey()); // Get variable
																			// name from key
				JsonNode valueNode = field.getValue(); // Get JsonNode associated with the
														// key
				Map<String, Object> valueMap = new HashMap<>(); // Create a new map to hold
																// the variable's details
				processJsonNode(valueNode, valueMap); // Recursively process nested JsonNode
														// objects/arrays/values
				resultMap.put(variableName, valueMap); // Add variable name and its
														// details to the result map
			}
		} else if (jsonNode.isArray()) {
			// Check if the JsonNode is an array
			List<Object> resultList = new ArrayList<>(); // Create a list to hold the
															// array's elements
			for (int i = 0; i < jsonNode.size(); i++) {
				// Iterate over each element in the array
				JsonNode elementNode = jsonNode.get(i);
				// A nested array becomes a map holding "resultList", not a bare list.
				if (elementNode.isArray() || elementNode.isObject()) {
					Map<String, Object> elementMap = new HashMap<>(); // Create a new map
																		// to hold the
																		// nested object's
																		// details
					processJsonNode(elementNode, elementMap); // Recursively process
																// nested JsonNode objects
																// /arrays/values
					resultList.add(elementMap); // Add nested object's details to the list
				} else {
					// Scalars are stored as text, so numbers and booleans become strings and JSON
					// null becomes "null".
					resultList.add(elementNode.asText()); // Add nested element to the
															// list if it is a simple
															// value
				}
			}
			resultMap.put("resultList", resultList); // Add list of results to the result
														// map
		} else {
			// If the JsonNode is not an object/array, treat it as a simple value
			String value = jsonNode.asText(); // Get string value of the JsonNode
			resultMap.put("value", value); // Add simple value to the result map
		}
	}

	/**
	 * This method removes prefix, if any.
	 *
	 * @param key variable name
	 * @return optimized variable name
	 */
	public static String extractVariableName(String key) {
		// Keeps the last space-separated token, matching the "<type> <name>" form of the prompt.
		// For example, "java.util.List<String> items" gives "items".
		if (key.contains(" ")) {
			String[] parts = key.split(" ");
			return parts[parts.length - 1];
		}
		return key;
	}

	private MessageContentParser(){
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
}
