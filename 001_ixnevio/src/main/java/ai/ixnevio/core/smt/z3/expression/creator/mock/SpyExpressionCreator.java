/*
 * Models a spy over an existing object: the expected return value becomes a copy of the first
 * argument, made through copyWithCopySuggestedListener.
 */
package ai.ixnevio.core.smt.z3.expression.creator.mock;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

public class SpyExpressionCreator implements ExpressionCreator {
    private final Value parameter1Value;
    private final Value valueExpectedToBeReturned;

    public SpyExpressionCreator(Value parameter1Value, Value valueExpectedToBeReturned){
        this.parameter1Value = parameter1Value;
        this.valueExpectedToBeReturned = valueExpectedToBeReturned;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        // If either value is missing, create reports failure and changes nothing.
        if(parameter1Value == null || valueExpectedToBeReturned == null) {return false;}

        valueExpectedToBeReturned.copyWithCopySuggestedListener(parameter1Value);
        return true;
    }
}
