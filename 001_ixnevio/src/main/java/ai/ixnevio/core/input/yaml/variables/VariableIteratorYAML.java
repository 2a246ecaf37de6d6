/*
 * Named variable with a string value; the copy constructor takes over both name and value
 * unchanged.
 */
package ai.ixnevio.core.input.yaml.variables;

import lombok.ToString;

@ToString
public class VariableIteratorYAML extends VariableYAML {

	public VariableIteratorYAML(String name, String value) {
		super(name, value);
	}
	
	public VariableIteratorYAML(VariableYAML variable) {
		super(variable.getName(), variable.getValue());
	}
	
}
