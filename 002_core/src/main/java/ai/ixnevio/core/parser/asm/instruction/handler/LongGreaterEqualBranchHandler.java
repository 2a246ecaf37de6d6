/*
 * Handles a branch on whether the first operand is greater than or equal to the second.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.smt.z3.expression.creator.GreaterEqualCreator;

public class LongGreaterEqualBranchHandler extends AbstractBranchHandler {

    @Override
    protected boolean isConditionMet(Value oldValue, Value newValue) {
        // Both operands are compared as long; for example 3 >= 3 is true.
        return toNumber(oldValue).longValue() >= toNumber(newValue).longValue();
    }

    @Override
    protected void addConstraint(MethodExecutionState methodExecutionState, Value oldValue, Value newValue, boolean isConditionMet) {
        methodExecutionState.getSmtSolver().addExpressionCreator(
                new GreaterEqualCreator(oldValue, newValue, isConditionMet)
        );
    }

    @Override
    protected boolean expressionMatches(boolean isConditionMet, String expression) {
        // An expression containing "for-each(" matches only an untaken branch, whatever operators
        // it also contains.
        if (expression.contains("for-each(")) {
            return !isConditionMet;
        }
        // Otherwise a taken branch matches >= and an untaken branch matches <, the opposite
        // operator.
        return (isConditionMet && expression.contains(">=")) ||
                (!isConditionMet && expression.contains("<"));
    }
}
