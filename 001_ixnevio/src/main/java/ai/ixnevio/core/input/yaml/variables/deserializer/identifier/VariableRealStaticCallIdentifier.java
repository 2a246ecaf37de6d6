/*
 * Matches first-field text starting with EVAL on a node that also carries a method-calls key; the
 * text after EVAL is not inspected.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer.identifier;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class VariableRealStaticCallIdentifier implements VariableIdentifier {

    @Override
    public boolean apply(JsonNode node) {
        Map.Entry<String, JsonNode> next = node.fields().next();
        String value = next.getValue().asText();
        return value.startsWith("EVAL") && node.has("method-calls");

    }
}
