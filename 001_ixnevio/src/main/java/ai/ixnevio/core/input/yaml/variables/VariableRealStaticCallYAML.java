package ai.ixnevio.core.input.yaml.variables;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A class whose static methods are really called, "EVAL Type.class", with the calls made on it
 * under "method-calls". The list starts empty, never null.
 */
@Getter
@Setter
@ToString
public class VariableRealStaticCallYAML extends VariableYAML {

	private List<String> methodCalls = new ArrayList<>();

	public VariableRealStaticCallYAML(String name, String value) {
		super(name, value);
	}
}
