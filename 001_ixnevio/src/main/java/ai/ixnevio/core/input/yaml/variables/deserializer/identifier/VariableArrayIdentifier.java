/*
 * Matches array variables: the first field's text starts with NEW and ends with [], and the node
 * also has an elements key.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer.identifier;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class VariableArrayIdentifier implements VariableIdentifier {

    @Override
    public boolean apply(JsonNode node) {
        Map.Entry<String, JsonNode> next = node.fields().next();
        String value = next.getValue().asText();
        return value.startsWith("NEW") && value.endsWith("[]") && node.has("elements");
    }
}
