/*
 * Builds a VariableCollectionYAML from the variable's name, its value as a string and the strings
 * under the node's elements key.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer;

import ai.ixnevio.core.input.yaml.variables.VariableCollectionYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.List;

public class VariableCollectionYAMLDeserializerHandler extends VariableContainerYAMLAbstractDeserializerHandler {

    @Override
    public VariableYAML handle(VariableYAML variable, JsonNode node) throws IOException {
        // The value must be non-null here, because toString is called on it directly.
        String referenceValue = variable.getValue().toString();
        List<String> elementsList = extractElements("elements", node);
        return new VariableCollectionYAML(variable.getName(), referenceValue, elementsList);
    }

}
