/*
 * Variable with the fixed value THIS; copying keeps only the source variable's name.
 */
package ai.ixnevio.core.input.yaml.variables;

import lombok.ToString;

@ToString
public class VariableThisYAML extends VariableYAML {
	public VariableThisYAML(String name) {
		super(name, "THIS");
	}

	public VariableThisYAML(VariableYAML variable) {
		this(variable.getName());
	}
}
