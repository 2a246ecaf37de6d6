/*
 * Variable with the fixed value ANY; copying keeps only the source variable's name.
 */
package ai.ixnevio.core.input.yaml.variables;

import lombok.ToString;

@ToString
public class VariableAnyYAML extends VariableYAML {
	public VariableAnyYAML(String name) {
		super(name, "ANY");
	}

	public VariableAnyYAML(VariableYAML variable) {
		this(variable.getName());
	}
}
