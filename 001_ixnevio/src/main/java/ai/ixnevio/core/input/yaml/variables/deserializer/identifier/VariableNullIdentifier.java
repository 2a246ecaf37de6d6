/*
 * Matches when the first field's value is a YAML null node; a quoted "null" string is a text node
 * and does not match.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer.identifier;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class VariableNullIdentifier implements VariableIdentifier {

    @Override
    public boolean apply(JsonNode node) {
        Map.Entry<String, JsonNode> next = node.fields().next();
        return next.getValue().isNull();
    }
}
