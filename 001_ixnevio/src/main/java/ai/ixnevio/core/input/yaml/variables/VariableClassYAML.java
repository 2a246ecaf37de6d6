/*
 * Named variable holding a string value; the copy constructor takes name and value from another
 * variable.
 */
package ai.ixnevio.core.input.yaml.variables;

import lombok.ToString;

@ToString
public class VariableClassYAML extends VariableYAML {

	public VariableClassYAML(String name, String value) {
		super(name, value);
	}

	public VariableClassYAML(VariableYAML variable) {
		super(variable.getName(), variable.getValue());
	}

}
