/*
 * Holds the simple class name, mock class name, variable name and uuid of one mock. Instances come
 * only from the static factory, because the constructor is private; the factory first registers a
 * static import of Mockito's mock method in the output data, then builds the object. Equality and
 * hashing are written by hand over the inherited state and all four fields.
 */
package ai.ixnevio.core.generator.statements.bean;

import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.util.ImportUtil;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
public class MockStateData extends StateData {

	private String simpleClassName;
	private String mockClassName;
	private String mockVarName;
	private String uuid;

	private MockStateData(String simpleClassName, String mockClassName, String mockVarName, String uuid) {
		this.simpleClassName = simpleClassName;
		this.mockClassName = mockClassName;
		this.mockVarName = mockVarName;
		this.uuid = uuid;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// The inherited state must match before the fields here are compared.
		if(!super.equals(o)) {
			return false;
		}
		MockStateData that = (MockStateData) o;
		// Two distinct instances with a blank simple class name are never equal, even when every
		// field matches; only the same reference returns true above.
		return !StringUtils.isBlank(this.simpleClassName) && !StringUtils.isBlank(that.simpleClassName)
				&& Objects.equals(simpleClassName, that.simpleClassName) && Objects.equals(mockClassName, that.mockClassName)
				&& Objects.equals(mockVarName, that.mockVarName) && Objects.equals(uuid, that.uuid);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so objects that are equal get equal hashes.
		return Objects.hash(super.hashCode(), simpleClassName, mockClassName, mockVarName, uuid);
	}

	public static MockStateData createNewMockStateData(String simpleClassName, String mockClassName, String mockVarName, String uuid, TestOutputData outputData) {
		ImportUtil.addStaticImportStatement("org.mockito.Mockito", "mock", outputData);
		return new MockStateData(simpleClassName, mockClassName, mockVarName, uuid);
	}
}
