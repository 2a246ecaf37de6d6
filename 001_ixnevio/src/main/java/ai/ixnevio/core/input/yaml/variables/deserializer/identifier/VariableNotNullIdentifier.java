package ai.ixnevio.core.input.yaml.variables.deserializer.identifier;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class VariableNotNullIdentifier implements VariableIdentifier {

    @Override
    public boolean apply(JsonNode node) {
        Map.Entry<String, JsonNode> next = node.fields().next();
        String value = next.getValue().asText();
        // Exact text test, unrelated to the null rule, which checks for a YAML null node.
        return value.equals("NOT_NULL");
    }
}
