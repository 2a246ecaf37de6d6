/*
 * Describes one import for generated code: the class type and, for static imports only, the
 * imported member name; the required flag starts false and is changed through its setter.
 */
package ai.ixnevio.core.generator.statements.bean;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
@ToString
public class ImportStateData extends StateData {

	private String classType;
	private boolean isRequired;
	private String staticFunctionName;
	protected boolean isStatic;

	public ImportStateData(String classType, boolean isStatic, String staticFunctionName) {
		this.classType = classType;
		this.isStatic = isStatic;
		// For a non-static import the given member name is dropped, so staticFunctionName stays
		// null.
		if(isStatic) {
			this.staticFunctionName = staticFunctionName;
		}
	}
}
