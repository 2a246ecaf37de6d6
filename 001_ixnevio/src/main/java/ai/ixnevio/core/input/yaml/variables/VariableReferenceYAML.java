/*
 * Variable pointing to another variable by storing its name behind the prefix REF.
 */
package ai.ixnevio.core.input.yaml.variables;

import lombok.ToString;

@ToString
public class VariableReferenceYAML extends VariableYAML {

	public VariableReferenceYAML(VariableYAML variableYAML) {
		super(variableYAML.getName(), variableYAML.getValue());
	}

	public VariableReferenceYAML(String name, String reference) {
		super(name, "REF " + reference);
	}

	/**
	 * Strips every "REF " occurrence from the value's text, so "REF user" yields "user".
	 */
	public String getReferredVariable() {
		return getValue().toString().replace("REF ", "");
	}
}
