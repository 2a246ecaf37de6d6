/*
 * Builds a VariableArrayYAML from the variable's name and value plus the strings listed under the
 * node's elements key.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer;

import ai.ixnevio.core.input.yaml.variables.VariableArrayYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.List;

public class VariableArrayYAMLDeserializerHandler extends VariableContainerYAMLAbstractDeserializerHandler {

	@Override
	public VariableYAML handle(VariableYAML variable, JsonNode node) throws IOException {
		// The node must carry an elements array; each item becomes text, so elements [1, x] yields
		// the list "1", "x".
		List<String> elementsList = extractElements("elements", node);
		// The value is passed through as an object, not converted to a string, so a numeric value
		// keeps its type.
		return new VariableArrayYAML(variable.getName(), variable.getValue(), elementsList);
	}

}
