/*
 * Turns a parsed variable into a VariableVoidYAML. No extra keys are read from the node, so only
 * the parsed name and value carry over.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer;

import ai.ixnevio.core.input.yaml.variables.VariableVoidYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class VariableVoidYAMLDeserializerHandler implements VariableYAMLDeserializerHandler {

    @Override
    public VariableYAML handle(VariableYAML variable, JsonNode node) throws IOException {
        return new VariableVoidYAML(variable);
    }

}
