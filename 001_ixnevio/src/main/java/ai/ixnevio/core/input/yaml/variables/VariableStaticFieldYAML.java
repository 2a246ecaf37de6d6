/*
 * Named variable with a string value; copying from another variable keeps both name and value
 * unchanged.
 */
package ai.ixnevio.core.input.yaml.variables;

import lombok.ToString;

@ToString
public class VariableStaticFieldYAML extends VariableYAML {
	public VariableStaticFieldYAML(String name, String value) {
		super(name, value);
	}

	public VariableStaticFieldYAML(VariableYAML variable) {
		super(variable.getName(), variable.getValue());
	}
}
