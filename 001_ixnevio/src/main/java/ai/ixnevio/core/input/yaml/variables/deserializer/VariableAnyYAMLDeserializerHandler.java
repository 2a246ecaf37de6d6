/*
 * Turns a parsed variable into a VariableAnyYAML. No extra keys are read from the node, so only
 * the name and value already parsed carry over.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer;

import ai.ixnevio.core.input.yaml.variables.VariableAnyYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class VariableAnyYAMLDeserializerHandler implements VariableYAMLDeserializerHandler {

    @Override
    public VariableYAML handle(VariableYAML variable, JsonNode node) throws IOException {
        return new VariableAnyYAML(variable);
    }

}
