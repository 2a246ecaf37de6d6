package ai.ixnevio.core.generator.statements.bean;

import java.util.Objects;

import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.util.ImportManager;
import lombok.Data;
import lombok.EqualsAndHashCode;
import org.apache.commons.lang3.StringUtils;

/**
 * The type Mock state data.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MockStateData extends StateData {

    private String simpleClassName;
    private String mockClassName;
    private String mockVarName;
    private String uuid;

    /**
     * Private, so instances come only from create, which also registers the Mockito import.
     */
    private MockStateData(String simpleClassName, String mockClassName, String mockVarName, String uuid) {
        this.simpleClassName = simpleClassName;
        this.mockClassName = mockClassName;
        this.mockVarName = mockVarName;
        this.uuid = uuid;
    }

    @Override
    public boolean equals(Object o1) {
        if (this == o1) {
            return true;
        }

        if (o1 == null || getClass() != o1.getClass()) {
            return false;
        }

        if (!super.equals(o1)) {
            return false;
        }

        MockStateData other = (MockStateData) o1;
        // Two distinct instances are never equal when either simple class name is blank, even if
        // every field matches. Only the same reference is equal in that case.
        if (StringUtils.isBlank(simpleClassName) || StringUtils.isBlank(other.simpleClassName)) {
            return false;
        }

        return Objects.equals(simpleClassName, other.simpleClassName)
                && Objects.equals(mockClassName, other.mockClassName)
                && Objects.equals(mockVarName, other.mockVarName)
                && Objects.equals(uuid, other.uuid);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals plus the super hash. Blank-named instances may share
        // a hash without being equal.
        return Objects.hash(super.hashCode(), simpleClassName, mockClassName, mockVarName, uuid);
    }

    /**
     * Create mock state data.
     *
     * @param loader         the loader
     * @param simpleClassName the simple class name
     * @param mockClassName  the mock class name
     * @param mockVarName    the mock var name
     * @param uuid           the uuid
     * @param testOutputData the test output data
     * @return the mock state data
     */
    public static MockStateData create(ClassLoader loader, String simpleClassName, String mockClassName,
            String mockVarName, String uuid, TestOutputData testOutputData) {
        // Every mock built here needs Mockito.mock imported into the test output, so the import is
        // added before the data is returned.
        new ImportManager(loader)
                .addStatement("org.mockito.Mockito", "mock", testOutputData);
        return new MockStateData(simpleClassName, mockClassName, mockVarName, uuid);
    }
}
