package ai.ixnevio.core.input.yaml.variables;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An array, "NEW Type[]", with its elements as "REF uuid" entries under "elements".
 */
@Getter
@Setter
@ToString
public class VariableArrayYAML extends VariableYAML {

	private List<String> elements;

	public VariableArrayYAML(String name, Object value, List<String> elements) {
		super(name, value);
		this.elements = elements;
	}
}
