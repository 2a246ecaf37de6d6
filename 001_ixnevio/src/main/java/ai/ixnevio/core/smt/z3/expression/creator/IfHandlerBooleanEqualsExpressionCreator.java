/*
 * Constrains one boolean value for a conditional branch. The value's boolean expression goes to
 * addConstraintTryingFirst with the branch polarity and no second value. Creation always reports
 * success.
 */
package ai.ixnevio.core.smt.z3.expression.creator;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

public class IfHandlerBooleanEqualsExpressionCreator implements ExpressionCreator {

    private final Value value;
    private final boolean booleanConstraint;

    public IfHandlerBooleanEqualsExpressionCreator(Value value, boolean booleanConstraint) {
        this.value = value;
        this.booleanConstraint = booleanConstraint;
    }

    @Override
    public boolean create(final Z3ContextManager z3ContextManager) {

        z3ContextManager.addConstraintTryingFirst(this.value, null, z3ContextManager.createBoolExpr(value), booleanConstraint);
        return true;
    }
}
