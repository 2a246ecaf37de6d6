/*
 * Matches NEW or EVAL text that does not end with [] on a node that has elements, which keeps it
 * apart from the array rule's NEW ... [] case.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer.identifier;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class VariableCollectionIdentifier implements VariableIdentifier {

    @Override
    public boolean apply(JsonNode node) {
        Map.Entry<String, JsonNode> next = node.fields().next();
        String value = next.getValue().asText();
        return (value.startsWith("NEW") || value.startsWith("EVAL")) && !value.endsWith("[]") && node.has("elements");

    }
}
