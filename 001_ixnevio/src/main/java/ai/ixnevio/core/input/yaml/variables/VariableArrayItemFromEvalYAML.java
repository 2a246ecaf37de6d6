/*
 * Named variable holding a string value; the copy constructor reuses both name and value of
 * another variable.
 */
package ai.ixnevio.core.input.yaml.variables;

import lombok.ToString;

@ToString
public class VariableArrayItemFromEvalYAML extends VariableYAML {

	public VariableArrayItemFromEvalYAML(String name, String value) {
		super(name, value);
	}

	public VariableArrayItemFromEvalYAML(VariableYAML variable) {
		super(variable.getName(), variable.getValue());
	}

}
