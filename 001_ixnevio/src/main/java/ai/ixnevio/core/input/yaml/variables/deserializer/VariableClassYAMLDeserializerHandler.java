/*
 * Turns a parsed variable into a VariableClassYAML. No extra keys are read from the node, so only
 * the parsed name and value carry over.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer;

import ai.ixnevio.core.input.yaml.variables.VariableClassYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class VariableClassYAMLDeserializerHandler implements VariableYAMLDeserializerHandler {

    @Override
    public VariableYAML handle(VariableYAML variable, JsonNode node) throws IOException {
        return new VariableClassYAML(variable);
    }

}
