/*
 * Named variable whose value is set at construction, extended by mutable mock expressions, field
 * stubs and a mock name that stays null until set.
 */
package ai.ixnevio.core.input.yaml.variables;

import ai.ixnevio.core.input.yaml.FieldStubYAML;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class VariableMockYAML extends VariableYAML {
	/**
	 * Both lists start empty, so appending needs no null check.
	 */
	private List<String> mockExpressions = new ArrayList<>();
	private List<FieldStubYAML> fields = new ArrayList<>();
	private String mockName;

	public VariableMockYAML(String name, String value) {
		super(name, value);
	}

	public VariableMockYAML(VariableYAML variable) {
		super(variable.getName(), variable.getValue());
	}

}
