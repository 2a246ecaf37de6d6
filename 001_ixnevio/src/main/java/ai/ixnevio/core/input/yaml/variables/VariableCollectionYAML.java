package ai.ixnevio.core.input.yaml.variables;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A collection, "NEW Type<Generic>(params)" or "EVAL Type.factory(params)", with its elements as
 * "REF uuid" entries under "elements".
 */
@Getter
@Setter
@ToString
public class VariableCollectionYAML extends VariableYAML {

	private List<String> elements;

	public VariableCollectionYAML(String name, String value, List<String> elements) {
		super(name, value);
		this.elements = elements;
	}
}
