/*
 * Variable with the fixed value NOT_NULL; copying keeps only the source variable's name.
 */
package ai.ixnevio.core.input.yaml.variables;

import lombok.ToString;

@ToString
public class VariableNotNullYAML extends VariableYAML {
	public VariableNotNullYAML(String name) {
		super(name, "NOT_NULL");
	}

	public VariableNotNullYAML(VariableYAML variable) {
		this(variable.getName());
	}
}
