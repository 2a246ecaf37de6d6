/*
 * Accepts a variable node when the text of its first field begins with ELEMENT; only that first
 * entry is examined.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer.identifier;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class VariableArrayItemFromEvalIdentifier implements VariableIdentifier {

    @Override
    public boolean apply(JsonNode node) {
        Map.Entry<String, JsonNode> next = node.fields().next();
        String value = next.getValue().asText();
        return value.startsWith("ELEMENT");
    }
}
