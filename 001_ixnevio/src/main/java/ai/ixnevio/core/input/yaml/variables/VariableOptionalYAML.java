/*
 * Named variable whose value may be any object, not just a string; copying keeps name and value.
 */
package ai.ixnevio.core.input.yaml.variables;

public class VariableOptionalYAML extends VariableYAML {

	public VariableOptionalYAML(String name, Object value) {
		super(name, value);
	}

	public VariableOptionalYAML(VariableYAML variable) {
		super(variable.getName(), variable.getValue());
	}

}
