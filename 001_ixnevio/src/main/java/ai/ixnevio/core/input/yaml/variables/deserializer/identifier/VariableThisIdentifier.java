package ai.ixnevio.core.input.yaml.variables.deserializer.identifier;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class VariableThisIdentifier implements VariableIdentifier {

    @Override
    public boolean apply(JsonNode node) {
        Map.Entry<String, JsonNode> next = node.fields().next();
        String value = next.getValue().asText();
        // Exact test only on the first entry's value, so only "THIS" itself matches.
        return value.equals("THIS");
    }
}
