/*
 * A generator variable for a mock that also records its class type, whether call counts are
 * ignored, and whether it is static. Equality is configured to call the superclass and to include
 * only explicitly marked fields, and none here are marked.
 */
package ai.ixnevio.core.generator.variables;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@Data
public class MockedVariable extends GeneratorVariable {
    private final String classType;
    private final boolean ignoreNumberOfCalls;
    private final boolean isStatic;

    public MockedVariable(String classType, String referenceName, String uuid, boolean ignoreNumberOfCalls, boolean isStatic) {
        super(referenceName, uuid);
        this.classType = classType;
        this.ignoreNumberOfCalls = ignoreNumberOfCalls;
        this.isStatic = isStatic;
    }

    /**
     * Prints only the reference name and the two flags; class type and uuid are left out.
     */
    @Override
    public String toString() {
        return "MockedVariable{" +
                "referenceName='" + getReferenceName() + '\'' +
                ", ignoreNumberOfCalls=" + ignoreNumberOfCalls +
                ", isStatic=" + isStatic +
                '}';
    }

    /**
     * Returns a new instance built through the shared factory with the same values.
     */
    @Override
    public MockedVariable copy() {
        return GeneratorVariableHandlerUtil.createMockedVariable(classType, getReferenceName(), getUuid(), ignoreNumberOfCalls, isStatic);
    }
}
