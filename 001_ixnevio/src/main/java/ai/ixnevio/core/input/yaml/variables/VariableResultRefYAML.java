/*
 * Represents a variable reference of the "result" kind, built from an existing variable or from a
 * string value.
 */
package ai.ixnevio.core.input.yaml.variables;

import lombok.ToString;

@ToString
public class VariableResultRefYAML extends VariableReferenceYAML {

    public static final String NAME = "result";

    public VariableResultRefYAML(VariableYAML variable) {
        super(variable);
    }

    public VariableResultRefYAML(String value) {
        // Only this constructor passes the fixed "result" tag; the other leaves naming to the
        // parent.
        super(VariableResultRefYAML.NAME, value);
    }
}
