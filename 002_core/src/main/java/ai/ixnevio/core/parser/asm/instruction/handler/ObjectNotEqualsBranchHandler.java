/*
 * Handles a branch on whether two object references differ; it mirrors the equals handler with the
 * outcome inverted.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.smt.z3.expression.creator.enums.EnumEqualsExpressionCreator;

import java.util.Objects;

public class ObjectNotEqualsBranchHandler extends AbstractBranchHandler {

    @Override
    protected boolean isConditionMet(Value oldValue, Value newValue) {
        // Two null contents are equal, so this returns false for them.
        return !Objects.equals(oldValue.getContentValue(), newValue.getContentValue());
    }

    @Override
    protected void addConstraint(MethodExecutionState methodExecutionState, Value oldValue, Value newValue, boolean isConditionMet) {
        if (oldValue.getIxnevioType() == IxnevioType.ENUM) {
            // The enum creator expresses equality, so the flag is inverted: a not-met != means the
            // values are equal.
            methodExecutionState.getSmtSolver().addExpressionCreator(
                    new EnumEqualsExpressionCreator(oldValue, newValue, !isConditionMet, null)
            );
        } else if (!isConditionMet) {
            unifyValues(oldValue, newValue);
        }
    }

    @Override
    protected boolean expressionMatches(boolean isConditionMet, String expression) {
        // A taken branch matches !=, and an untaken branch matches ==.
        return (isConditionMet && expression.contains("!=")) ||
                (!isConditionMet && expression.contains("=="));
    }
}
