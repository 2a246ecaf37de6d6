/*
 * Defines the step each variable handler performs: it receives the preliminary name-and-value
 * variable and the full source node, and returns the final VariableYAML.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer;

import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public interface VariableYAMLDeserializerHandler {

    VariableYAML handle(VariableYAML variable, JsonNode node) throws IOException;
}
