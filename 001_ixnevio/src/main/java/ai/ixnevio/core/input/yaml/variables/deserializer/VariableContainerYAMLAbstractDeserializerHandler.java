/*
 * Shared base for handlers whose YAML lists element expressions. It turns a named array in the
 * node into a list of strings.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.List;

public abstract class VariableContainerYAMLAbstractDeserializerHandler implements VariableYAMLDeserializerHandler {

	/**
	 * The result is a fresh list in array order, and duplicates are kept.
	 */
	protected List<String> extractElements(String elementsAttributeName, JsonNode node) {
		List<String> elementsList = new ArrayList<String>();
		// The key must name an array. A missing key gives null, and the loop then throws a
		// NullPointerException.
		ArrayNode elements = (ArrayNode) node.get(elementsAttributeName);
		for (JsonNode mockExpression : elements) {
			elementsList.add(mockExpression.asText());
		}
		return elementsList;
	}

}
