/*
 * Holds the fixed values for one input stream initialisation statement in a generated test:
 * declaration, variable name, value list, stream type, generic flag, function name and length. It
 * offers two constructors, one taking the stream type as a Class plus an explicit length, the
 * other taking the type as text with the length fixed at 0; getters only, no setters.
 */
package ai.ixnevio.core.generator.statements.bean;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@Getter
@ToString
public class InputStreamInitTestStateData extends StateData {
	private final String inputStreamTypeDeclaration;
	private final String variableName;
	private final String valuesList;
	private final String inputStreamType;
	private final boolean hasGeneric;
	private final String functionName;
	private final int length;

	public InputStreamInitTestStateData(String inputStreamTypeDeclaration, String variableName, String valuesList, Class<?> inputStreamType, boolean hasGeneric, String functionName, int length) {
		this.inputStreamTypeDeclaration = inputStreamTypeDeclaration;
		this.variableName = variableName;
		this.valuesList = valuesList;
		// Only the simple name is kept, so java.io.ByteArrayInputStream is stored as
		// ByteArrayInputStream; a null Class throws NullPointerException here.
		this.inputStreamType = inputStreamType.getSimpleName();
		this.hasGeneric = hasGeneric;
		this.functionName = functionName;
		this.length = length;
	}

	public InputStreamInitTestStateData(String inputStreamTypeDeclaration, String variableName, String valuesList, String inputStreamType, boolean hasGeneric, String functionName) {
		this.inputStreamTypeDeclaration = inputStreamTypeDeclaration;
		this.variableName = variableName;
		this.valuesList = valuesList;
		this.inputStreamType = inputStreamType;
		this.hasGeneric = hasGeneric;
		this.functionName = functionName;
		// This form has no length argument, so length is always 0.
		this.length = 0;
	}
}
