package ai.ixnevio.core.llm.prompt;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

/**
 * Utility class for parsing message content and extracting key-value pairs from JSON format data.
 */
@Slf4j
@UtilityClass
public class MessageContentParser {

    /**
     * Extracts key-value pairs from the provided JSON-formatted message content.
     *
     * @param messageContent The JSON-formatted string containing the data.
     * @return A map of key-value pairs extracted from the JSON data.
     */
    public static Map<String, Object> extractKeyValuePairs(final String messageContent) {
        // A new mapper is built per call. ALLOW_NON_NUMERIC_NUMBERS lets tokens like NaN and
        // Infinity parse as numbers instead of failing.
        final ObjectMapper objectMapper = new ObjectMapper();

        // Enable ALLOW_NON_NUMERIC_NUMBERS feature
        objectMapper.enable(JsonReadFeature.ALLOW_NON_NUMERIC_NUMBERS.mappedFeature());

        final Map<String, Object> keyValuePairs = new HashMap<>();
        try {
            // Parse the JSON content
            final JsonNode jsonNode = objectMapper.readTree(messageContent);

            // Process the JSON node and extract key-value pairs
            processJsonNode(jsonNode, keyValuePairs);
        } catch (final IOException exception) {
            log.error("Error parsing JSON: " + exception.getMessage(), exception);
            // Only a syntax error gets a retry, and other IOExceptions leave the map empty. The
            // retry encodes the raw text as a JSON string literal, which parses to a text node, so
            // the result is {value=<whole content>}.
            if(exception instanceof JsonParseException) {
                // Retry by treating the whole content as a JSON string literal
                try {
                    final String respData = objectMapper.writeValueAsString(messageContent);
                    final JsonNode jsonNode = objectMapper.readTree(respData);
                    processJsonNode(jsonNode, keyValuePairs);
                } catch (JsonProcessingException e) {
                    log.error("Retry failed Error parsing JSON: " + exception.getMessage(), exception);
                }
            }
        }
        // This map is empty when parsing failed and no retry ran or the retry also failed.
        return keyValuePairs;
    }


    /**
     * Processes a JSON node and populates a map with key-value pairs.
     *
     * @param jsonNode  The JSON node to process.
     * @param resultMap The map to store key-value pairs.
     */
    private static void processJsonNode(final JsonNode jsonNode, final Map<String, Object> resultMap) {
        // Each object field maps to a nested map, never straight to a scalar, so {"a": 1} becomes
        // {a={value=1}}. Keys that reduce to the same name overwrite earlier ones, so "int x" and
        // "x" keep the later value.
        if (jsonNode.isObject()) {
            final Iterator<Map.Entry<String, JsonNode>> fields = jsonNode.fields();
            while (fields.hasNext()) {
                final Map.Entry<String, JsonNode> entry = fields.next();
                final String key = extractVariableName(entry.getKey());
                final JsonNode valueNode = entry.getValue();

                final Map<String, Object> subMap = new HashMap<>();
                processJsonNode(valueNode, subMap);
                resultMap.put(key, subMap);
            }
        } else if (jsonNode.isArray()) {
            // An array becomes {resultList=[...]}. Nested containers become maps and scalars
            // become text, so [1, [2]] gives {resultList=[1, {resultList=[2]}]}.
            final List<Object> objectList = new ArrayList<>();
            for (int i = 0; i < jsonNode.size(); i++) {
                final JsonNode arrayElement = jsonNode.get(i);
                if (arrayElement.isArray() || arrayElement.isObject()) {
                    final Map<String, Object> subMap = new HashMap<>();
                    processJsonNode(arrayElement, subMap);
                    objectList.add(subMap);
                } else {
                    objectList.add(arrayElement.asText());
                }
            }
            resultMap.put("resultList", objectList);
        } else {
            // Scalars are stored as text, and a JSON null is stored as "null".
            resultMap.put("value", jsonNode.asText());
        }
    }


    /**
     * Extracts the variable name from a given input string.
     *
     * @param input The input string containing the variable name.
     * @return The extracted variable name.
     */
    public static String extractVariableName(final String input) {
        // A null key gives an empty name.
        if (input == null) {
            return "";
        }

        // Trim leading and trailing spaces and newline characters
        final String trimmedInput = input.trim();

        // Check if the string contains a space
        if (trimmedInput.contains(" ")) {
            // Split the string by spaces and get the last element
            final String[] words = trimmedInput.split(" ");
            // Keeps only the last space-separated word, so " int count " gives "count". Only plain
            // spaces split; a tab-separated key stays whole.
            return words[words.length - 1];
        } else {
            // If no space is present, return the trimmed string
            return trimmedInput;
        }
    }
}
