/*
 * Matches when the first field's text starts with EVAL and ends with .class, so EVAL String.class
 * passes while EVAL String.class.getName() does not.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer.identifier;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class VariableClassIdentifier implements VariableIdentifier {

    @Override
    public boolean apply(JsonNode node) {
        Map.Entry<String, JsonNode> next = node.fields().next();
        String value = next.getValue().asText();
        return value.startsWith("EVAL") && value.endsWith(".class");
    }
}
