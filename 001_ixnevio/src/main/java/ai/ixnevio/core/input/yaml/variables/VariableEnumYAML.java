/*
 * Variable with a name and string value; copying from another variable keeps both name and value.
 */
package ai.ixnevio.core.input.yaml.variables;

import lombok.ToString;

@ToString
public class VariableEnumYAML extends VariableYAML {

	public VariableEnumYAML(String name, String value) {
		super(name, value);
	}
	
	public VariableEnumYAML(VariableYAML variable) {
		super(variable.getName(), variable.getValue());
	}
}
