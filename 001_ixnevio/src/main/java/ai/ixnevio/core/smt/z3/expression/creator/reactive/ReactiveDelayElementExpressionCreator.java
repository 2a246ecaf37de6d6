/*
 * Models a reactive delay by giving the expected result the receiver's value, since delaying
 * elements leaves them unchanged.
 */
package ai.ixnevio.core.smt.z3.expression.creator.reactive;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

public class ReactiveDelayElementExpressionCreator implements ExpressionCreator {

    private final Value stackValue;
    private final Value resultValue;

    public ReactiveDelayElementExpressionCreator(Value stackValue, Value resultValue) {
        this.stackValue = stackValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        // Never uses z3ContextManager and always returns true.
        resultValue.copy(stackValue);
        return true;
    }
}
