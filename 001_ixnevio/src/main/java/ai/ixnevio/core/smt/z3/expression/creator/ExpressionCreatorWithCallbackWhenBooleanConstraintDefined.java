package ai.ixnevio.core.smt.z3.expression.creator;

import ai.ixnevio.core.smt.z3.Z3ContextManager;

/**
 * Adds a uuid accessor and a callback that receives a boolean polarity along with the context
 * manager.
 */
public interface ExpressionCreatorWithCallbackWhenBooleanConstraintDefined extends ExpressionCreator {
    String getUuidNecessaryCallback();

    void callBack(final boolean isWithPositiveBooleanConstraint, final Z3ContextManager z3ContextManager);
}
