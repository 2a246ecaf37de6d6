/*
 * Matches first-field text starting with EVAL that contains Map.entry, Pair.of or ImmutablePair.of
 * as a substring, for example EVAL Map.entry(a, b).
 */
package ai.ixnevio.core.input.yaml.variables.deserializer.identifier;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class VariablePairIdentifier implements VariableIdentifier {

    @Override
    public boolean apply(JsonNode node) {
        Map.Entry<String, JsonNode> next = node.fields().next();
        String value = next.getValue().asText();
        return value.startsWith("EVAL") && (value.contains("Map.entry") || value.contains("Pair.of") || value.contains("ImmutablePair.of"));

    }
}
