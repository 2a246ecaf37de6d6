/*
 * Handles a branch on whether the first operand is strictly greater than the second.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.smt.z3.expression.creator.GreaterThanCreator;

public class LongGreaterBranchHandler extends AbstractBranchHandler {

    @Override
    protected boolean isConditionMet(Value oldValue, Value newValue) {
        // Both operands are compared as long, so int contents are widened first; for example 3 > 3
        // is false.
        return toNumber(oldValue).longValue() > toNumber(newValue).longValue();
    }

    @Override
    protected void addConstraint(MethodExecutionState methodExecutionState, Value oldValue, Value newValue, boolean isConditionMet) {
        // isConditionMet tells the creator whether the > relation holds or fails on this path.
        methodExecutionState.getSmtSolver().addExpressionCreator(
                new GreaterThanCreator(oldValue, newValue, isConditionMet)
        );
    }

    @Override
    protected boolean expressionMatches(boolean isConditionMet, String expression) {
        // A taken branch matches >, and an untaken branch matches <=, the opposite operator.
        return (isConditionMet && expression.contains(">")) ||
                (!isConditionMet && expression.contains("<="));
    }
}
