/*
 * Matches first-field text starting with EVAL that contains Enum.valueOf anywhere after it; the
 * check is a substring test, not a parse of the call.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer.identifier;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class VariableEnumIdentifier implements VariableIdentifier {

    @Override
    public boolean apply(JsonNode node) {
        Map.Entry<String, JsonNode> next = node.fields().next();
        String value = next.getValue().asText();
        return value.startsWith("EVAL") && value.contains("Enum.valueOf");

    }
}
