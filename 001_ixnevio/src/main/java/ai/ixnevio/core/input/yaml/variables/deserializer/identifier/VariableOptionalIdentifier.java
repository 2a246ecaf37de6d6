/*
 * Matches first-field text starting with EVAL that contains Optional.ofNullable anywhere, so
 * Optional.of or Optional.empty expressions are not caught by this rule.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer.identifier;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class VariableOptionalIdentifier implements VariableIdentifier {

    @Override
    public boolean apply(JsonNode node) {
        Map.Entry<String, JsonNode> next = node.fields().next();
        String value = next.getValue().asText();
        return value.startsWith("EVAL") && value.contains("Optional.ofNullable");

    }
}
