/*
 * Immutable StateData subtype for a try-catch block: class name, base name for variables, whether
 * real calls are needed, and a path identifier, each set once. Lombok equality and hashing also
 * include the parent StateData fields.
 */
package ai.ixnevio.core.generator.statements.bean;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@Getter
@ToString
public class TryCatchStateData extends StateData {
	private final String className;
	private final String variableBaseName;
	private final boolean needRealCalls;
	private final String pathIdentifier;

	public TryCatchStateData(final String className, final String variableBaseName, final boolean needRealCalls,
			final String pathIdentifier) {
		this.className = className;
		this.variableBaseName = variableBaseName;
		this.needRealCalls = needRealCalls;
		this.pathIdentifier = pathIdentifier;
	}

}
