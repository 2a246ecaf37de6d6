/*
 * Mutable flags describing whether a static call can run directly and whether it can or must be
 * mocked. Mocking is assumed possible and not needed unless a constructor or the setter says
 * otherwise.
 */
package ai.ixnevio.core.smt.z3.expression;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@EqualsAndHashCode
public class CreateExpressionForStaticCallResult {
    private boolean canCallStaticMethod;
    @Setter
    private boolean canMockStaticMethod = true;
    private boolean needMockStaticMethod = false;

    public CreateExpressionForStaticCallResult(boolean canCallStaticMethod) {
        this.canCallStaticMethod = canCallStaticMethod;
    }

    public CreateExpressionForStaticCallResult(boolean canCallStaticMethod, boolean needMockStaticMethod) {
        this.canCallStaticMethod = canCallStaticMethod;
        this.needMockStaticMethod = needMockStaticMethod;
    }

    /**
     * Only the canCallStaticMethod flag can be changed after construction, and the mock flags are
     * left as they are.
     */
    public void changeResult(boolean canCallStaticMethod) {
        this.canCallStaticMethod = canCallStaticMethod;
    }

}
