/*
 * Named variable with a string value plus a mutable list of string elements, kept as the reference
 * given to the constructor.
 */
package ai.ixnevio.core.input.yaml.variables;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class VariableInputStreamYAML extends VariableYAML {

	private List<String> elements;
	
	public VariableInputStreamYAML(String name, String value, List<String> elements) {
		super(name, value);
		this.elements = elements;
	}
}
