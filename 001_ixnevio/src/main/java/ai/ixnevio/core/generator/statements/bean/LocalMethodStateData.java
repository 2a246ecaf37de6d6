package ai.ixnevio.core.generator.statements.bean;

import java.util.Arrays;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * This class represents local method invocation state data for code generation.
 */
@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
@ToString
public class LocalMethodStateData extends StateData {

	private String objectName;
	private String functionName;
	private List<String> varArgs;
	private boolean includeIfNull;

	// Arguments are exposed joined into a single string
	public String getVarArgs() {
		// Joins with no separator, so ("a, ", "b") yields "a, b"; any needed commas must be inside
		// the arguments.
		return String.join("", varArgs);
	}

	public LocalMethodStateData(String objectName, boolean includeIfNull, String functionName, String... varArgs) {
		this.objectName = objectName;
		this.includeIfNull = includeIfNull;
		this.functionName = functionName;
		// Fixed-size list backed by the array; adding or removing throws.
		this.varArgs = Arrays.asList(varArgs);
	}
}
