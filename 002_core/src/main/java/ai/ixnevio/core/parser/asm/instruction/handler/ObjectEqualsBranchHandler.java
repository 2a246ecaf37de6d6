/*
 * Handles a branch on whether two object references are equal, constraining enums in the solver
 * and unifying other values.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.smt.z3.expression.creator.enums.EnumEqualsExpressionCreator;

import java.util.Objects;

public class ObjectEqualsBranchHandler extends AbstractBranchHandler {

    @Override
    protected boolean isConditionMet(Value oldValue, Value newValue) {
        // Objects.equals treats two null contents as equal, so two values without content count as
        // equal.
        return Objects.equals(oldValue.getContentValue(), newValue.getContentValue());
    }

    @Override
    protected void addConstraint(MethodExecutionState methodExecutionState, Value oldValue, Value newValue, boolean isConditionMet) {
        // Enums always get an equality constraint. Other types are unified only when the branch is
        // taken, and an untaken branch adds nothing.
        if (oldValue.getIxnevioType() == IxnevioType.ENUM) {
            methodExecutionState.getSmtSolver().addExpressionCreator(
                    new EnumEqualsExpressionCreator(oldValue, newValue, isConditionMet, null)
            );
        } else if (isConditionMet) {
            unifyValues(oldValue, newValue);
        }
    }

    @Override
    protected boolean expressionMatches(boolean isConditionMet, String expression) {
        // A taken branch matches ==, and an untaken branch matches !=.
        return (isConditionMet && expression.contains("==")) ||
                (!isConditionMet && expression.contains("!="));
    }
}
