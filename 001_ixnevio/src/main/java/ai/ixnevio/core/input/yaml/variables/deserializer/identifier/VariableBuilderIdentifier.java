/*
 * Accepts a variable node whose first field's text begins with BUILDER, judged on that first entry
 * alone; nodes without fields make next() throw.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer.identifier;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class VariableBuilderIdentifier implements VariableIdentifier {

    @Override
    public boolean apply(JsonNode node) {
        Map.Entry<String, JsonNode> next = node.fields().next();
        String value = next.getValue().asText();
        return value.startsWith("BUILDER");
    }
}
