/*
 * Decides whether a YAML node describes a result variable by checking that its first field key is
 * "result".
 */
package ai.ixnevio.core.input.yaml.variables.deserializer.identifier;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class VariableResultIdentifier implements VariableIdentifier {
    @Override
    public boolean apply(final JsonNode node) {
        // Only the first field is examined, and a node without fields makes next() throw
        // NoSuchElementException.
        final Map.Entry<String, JsonNode> next = node.fields().next();
        final String value = next.getKey();
        return value.equals("result");
    }
}
