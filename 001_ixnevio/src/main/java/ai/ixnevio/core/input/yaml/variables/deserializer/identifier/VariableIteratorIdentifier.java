/*
 * Matches first-field text starting with EVAL and ending with .iterator(), so EVAL list.iterator()
 * passes but EVAL list.iterator().next() does not.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer.identifier;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class VariableIteratorIdentifier implements VariableIdentifier {

    @Override
    public boolean apply(JsonNode node) {
        Map.Entry<String, JsonNode> next = node.fields().next();
        String value = next.getValue().asText();
        return value.startsWith("EVAL") && value.endsWith(".iterator()");
    }
}
