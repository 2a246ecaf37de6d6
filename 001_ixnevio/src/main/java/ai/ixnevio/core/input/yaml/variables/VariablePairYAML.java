/*
 * Named variable with a string value; the copy constructor carries over both name and value.
 */
package ai.ixnevio.core.input.yaml.variables;

import lombok.ToString;

@ToString
public class VariablePairYAML extends VariableYAML {

	public VariablePairYAML(String name, String value) {
		super(name, value);
	}

	public VariablePairYAML(VariableYAML variable) {
		super(variable.getName(), variable.getValue());
	}

}
