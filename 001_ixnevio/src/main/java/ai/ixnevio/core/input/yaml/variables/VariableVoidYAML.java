/*
 * Variable with the fixed value VOID; copying keeps only the source variable's name.
 */
package ai.ixnevio.core.input.yaml.variables;

import lombok.ToString;

@ToString
public class VariableVoidYAML extends VariableYAML {
	public VariableVoidYAML(String name) {
		super(name, "VOID");
	}

	public VariableVoidYAML(VariableYAML variable) {
		this(variable.getName());
	}
}
