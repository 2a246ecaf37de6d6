/*
 * Named variable with a string value, a mutable list of field stubs, and an evalStub flag fixed at
 * construction, so it has no setter.
 */
package ai.ixnevio.core.input.yaml.variables;

import ai.ixnevio.core.input.yaml.FieldStubYAML;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class VariableStubYAML extends VariableYAML {

	private List<FieldStubYAML> fields;
	private final boolean evalStub;
	
	public VariableStubYAML(String name, String value, List<FieldStubYAML> fields, boolean evalStub) {
		super(name, value);
		this.fields = fields;
		this.evalStub = evalStub;
	}
}
