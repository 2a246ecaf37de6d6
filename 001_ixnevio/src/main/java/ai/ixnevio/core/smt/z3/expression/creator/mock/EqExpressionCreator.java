/*
 * Models an argument matcher that stands for a given value: create copies the parameter value into
 * the value the call is expected to return, and always succeeds.
 */
package ai.ixnevio.core.smt.z3.expression.creator.mock;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

public class EqExpressionCreator implements ExpressionCreator {
    private final Value parameterValue;
    private final Value valueExpectedToBeReturned;

    public EqExpressionCreator(Value parameterValue, Value valueExpectedToBeReturned){
        this.parameterValue = parameterValue;
        this.valueExpectedToBeReturned = valueExpectedToBeReturned;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        // There is no null guard before this call, so valueExpectedToBeReturned must be non-null.
        valueExpectedToBeReturned.copy(parameterValue);
        return true;
    }
}
