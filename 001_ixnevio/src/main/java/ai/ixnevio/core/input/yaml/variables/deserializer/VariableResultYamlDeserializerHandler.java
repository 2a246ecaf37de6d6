/*
 * Wraps an already built variable in a result-reference variable, choosing that form without
 * reading the YAML node.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer;

import ai.ixnevio.core.input.yaml.variables.VariableResultRefYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class VariableResultYamlDeserializerHandler implements VariableYAMLDeserializerHandler{
	@Override
	public VariableYAML handle(VariableYAML variableYAML, JsonNode node) throws IOException {
        // The node argument is ignored, so the outcome depends only on the given variable.
        return new VariableResultRefYAML(variableYAML);
    }
}
