/*
 * Handles a branch that tests one value for being greater than or equal to zero; newValue is
 * ignored in every method.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.smt.z3.expression.creator.GreaterEqualCreator;

public class IfGreaterEqualZeroHandler extends AbstractBranchHandler {

    @Override
    protected boolean isConditionMet(Value oldValue, Value newValue) {
        // The content is read as an int, so wider numbers are narrowed before the comparison.
        return toNumber(oldValue).intValue() >= 0;
    }

    @Override
    protected void addConstraint(MethodExecutionState methodExecutionState, Value oldValue, Value newValue, boolean isConditionMet) {
        // The solver gets a >= 0 constraint on oldValue, and isConditionMet tells the creator
        // which outcome was taken.
        methodExecutionState.getSmtSolver().addExpressionCreator(
                new GreaterEqualCreator(oldValue, ValueCreator.createValueIntZero(), isConditionMet)
        );
    }

    @Override
    protected boolean expressionMatches(boolean isConditionMet, String expression) {
        // A taken branch matches an expression containing >=, and an untaken branch matches one
        // containing <, the opposite operator.
        return (isConditionMet && expression.contains(">=")) ||
                (!isConditionMet && expression.contains("<"));
    }
}
