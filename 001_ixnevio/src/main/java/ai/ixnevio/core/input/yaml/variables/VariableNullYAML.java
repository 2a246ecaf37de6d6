/*
 * Variable with the fixed value NULL; copying keeps only the source variable's name.
 */
package ai.ixnevio.core.input.yaml.variables;

import lombok.ToString;

@ToString
public class VariableNullYAML extends VariableYAML {
	public VariableNullYAML(String name) {
		super(name, "NULL");
	}

	public VariableNullYAML(VariableYAML variable) {
		this(variable.getName());
	}
}
