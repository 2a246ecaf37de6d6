/*
 * Turns a parsed variable into a VariableArrayItemFromEvalYAML. The node is not consulted, so only
 * the name and value parsed by the caller are passed along.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer;

import ai.ixnevio.core.input.yaml.variables.VariableArrayItemFromEvalYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class VariableArrayItemFromEvalYAMLDeserializerHandler implements VariableYAMLDeserializerHandler {

    @Override
    public VariableYAML handle(VariableYAML variable, JsonNode node) throws IOException {
        return new VariableArrayItemFromEvalYAML(variable);
    }

}
