/*
 * Matches first-field text starting with NEW only when the node also has an input-stream-elements
 * key; the rest of the text is not inspected.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer.identifier;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class VariableInputStreamIdentifier implements VariableIdentifier {

    @Override
    public boolean apply(JsonNode node) {
        Map.Entry<String, JsonNode> next = node.fields().next();
        String value = next.getValue().asText();
        return value.startsWith("NEW") && node.has("input-stream-elements");
    }
}
