/*
 * Predicate each variable-form rule implements against a YAML variable node.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer.identifier;

import com.fasterxml.jackson.databind.JsonNode;

public interface VariableIdentifier {

    boolean apply(JsonNode node);
}
