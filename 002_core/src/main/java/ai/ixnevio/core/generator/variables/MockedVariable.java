/*
 * A generator variable for a mock. It adds a mock type, a variable name, call-count and ordering
 * flags, and a mutable processed flag. Equality still rests on the inherited uuid alone, because
 * no field here is explicitly included.
 */
package ai.ixnevio.core.generator.variables;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@Getter
public class MockedVariable extends GeneratorVariable {

    private final String mockType;

    private final String variableName;

    private final boolean ignoreNumberOfCalls;

    private final boolean inOrder;

    @Setter
    private boolean processed;

    public MockedVariable(String mockType, String variableName, String referenceName, String uuid, boolean ignoreNumberOfCalls, boolean inOrder) {
        super(referenceName, uuid);
        this.mockType = mockType;
        this.variableName = variableName;
        this.ignoreNumberOfCalls = ignoreNumberOfCalls;
        this.inOrder = inOrder;
    }

    public String toString() {
        return "MockedVariable{variableName='" + variableName + '\'' + ", ignoreNumberOfCalls=" + ignoreNumberOfCalls + '}';
    }

    /**
     * The constructor always leaves processed false, so the flag is copied over explicitly. copy
     * delegates here, so copying a mock through the base type still yields a MockedVariable.
     */
    public MockedVariable copyMock() {
        MockedVariable mock = GeneratorVariables.createMockedVariable(this.mockType, this.variableName, this.getReferenceName(), this.getUuid(), this.ignoreNumberOfCalls, this.inOrder);
        mock.setProcessed(this.processed);
        return mock;
    }

    @Override
    public GeneratorVariable copy() {
        return copyMock();
    }
}
