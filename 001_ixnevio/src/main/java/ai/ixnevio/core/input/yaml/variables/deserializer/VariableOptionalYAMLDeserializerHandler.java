/*
 * Turns a parsed variable into a VariableOptionalYAML. No extra keys are read from the node, so
 * only the name and value parsed earlier carry over.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer;

import ai.ixnevio.core.input.yaml.variables.VariableOptionalYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class VariableOptionalYAMLDeserializerHandler implements VariableYAMLDeserializerHandler {

    @Override
    public VariableYAML handle(VariableYAML variableYAML, JsonNode node) throws IOException {
        return new VariableOptionalYAML(variableYAML);
    }

}
