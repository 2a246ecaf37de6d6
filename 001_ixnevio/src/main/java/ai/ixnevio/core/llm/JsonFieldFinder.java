/*
 * Converts a Map or any other object into a Jackson tree once, at construction. It then searches
 * that tree depth first for the first field with a given name. A scalar match, or an object
 * carrying a "value" field, comes back as text; any other match comes back as the raw JsonNode.
 */
package ai.ixnevio.core.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public class JsonFieldFinder {
  private final JsonNode rootNode;

  public JsonFieldFinder(Map<String,Object> jsonMap) {
    ObjectMapper objectMapper = new ObjectMapper();
    rootNode = objectMapper.valueToTree(jsonMap);;
  }

  public JsonFieldFinder(Object jsonMap) {
    ObjectMapper objectMapper = new ObjectMapper();
    rootNode = objectMapper.valueToTree(jsonMap);;
  }

  /**
   * Returns Java null only when no object anywhere in the tree has the field.
   */
  public Object findFieldValue(String fieldName) {
    JsonNode resultNode = findFieldValueRecursive(rootNode, fieldName);
    if (resultNode != null) {
      return extractValue(resultNode);
    }
    return null;
  }

  private JsonNode findFieldValueRecursive(JsonNode node, String fieldName) {
    if (node == null) {
      return null;
    }

    if (node.isObject()) {
      return findFieldValueInObject(node, fieldName);
    } else if (node.isArray()) {
      return findFieldValueInArray(node, fieldName);
    }

    return null;
  }

  /**
   * A direct field wins at the current object; otherwise children are searched in order. So
   * {"a":{"b":{"id":1}},"c":{"id":2}} yields 1, the deeper match under the earlier child.
   */
  private JsonNode findFieldValueInObject(JsonNode node, String fieldName) {
    JsonNode fieldNode = node.get(fieldName);
    if (fieldNode != null) {
      return fieldNode;
    }

    for (JsonNode childNode : node) {
      JsonNode result = findFieldValueRecursive(childNode, fieldName);
      if (result != null) {
        return result;
      }
    }

    return null;
  }

  private JsonNode findFieldValueInArray(JsonNode node, String fieldName) {
    for (JsonNode arrayNode : node) {
      JsonNode result = findFieldValueRecursive(arrayNode, fieldName);
      if (result != null) {
        return result;
      }
    }

    return null;
  }

  /**
   * A field present with JSON null is a NullNode, which counts as a value node, so it stops the
   * search and comes back as the text "null", not as Java null.
   */
  private Object extractValue(JsonNode node) {
    if (node.isObject() && node.has("value")) {
      return node.get("value").asText();
    } else if (node.isValueNode()) {
      return node.asText();
    } else {
      return node;
    }
  }

}
