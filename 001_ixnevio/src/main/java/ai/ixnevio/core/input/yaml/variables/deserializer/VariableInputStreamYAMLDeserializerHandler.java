/*
 * Builds a VariableInputStreamYAML from the variable's name, its value as a string and the strings
 * under the node's input-stream-elements key.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer;

import ai.ixnevio.core.input.yaml.variables.VariableInputStreamYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.List;

public class VariableInputStreamYAMLDeserializerHandler extends VariableContainerYAMLAbstractDeserializerHandler {

	@Override
	public VariableYAML handle(VariableYAML variable, JsonNode node) throws IOException {
		// The value must be non-null, since toString is called on it.
		String referenceValue = variable.getValue().toString();
		// This reads a different key than the elements key used by the collection and array
		// handlers.
		List<String> elementsList = extractElements("input-stream-elements", node);
		return new VariableInputStreamYAML(variable.getName(), referenceValue, elementsList);
	}

}
