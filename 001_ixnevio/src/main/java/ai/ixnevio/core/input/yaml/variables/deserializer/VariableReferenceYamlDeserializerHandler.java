/*
 * Turns a parsed variable into a VariableReferenceYAML. No extra keys are read from the node, so
 * only the parsed name and value carry over.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer;

import ai.ixnevio.core.input.yaml.variables.VariableReferenceYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class VariableReferenceYamlDeserializerHandler implements VariableYAMLDeserializerHandler {

    @Override
    public VariableYAML handle(VariableYAML variableYAML, JsonNode node) throws IOException {
        return new VariableReferenceYAML(variableYAML);
    }

}
