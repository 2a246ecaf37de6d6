/*
 * Handles a "value < 0" jump: an int comparison in the concrete case and a less-than constraint
 * against an int zero in the symbolic case. A taken jump matches "<" and a fall-through matches
 * ">=".
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.smt.z3.expression.creator.LessThanCreator;

public class IfLessThanZeroHandler extends AbstractBranchHandler {

    @Override
    protected boolean isConditionMet(Value value1, Value value2) {
        // Truncation to int means -0.5 gives 0, so the condition counts as not met.
        return toNumber(value1).intValue() < 0;
    }

    @Override
    protected void addConstraint(MethodExecutionState state, Value value1, Value value2, boolean isCaseOfGoto) {
        // lt constraint
        state.getSmtSolver().addExpression(new LessThanCreator(value1, ValueCreator.createValueIntZero(), isCaseOfGoto));
    }

    @Override
    protected boolean expressionMatches(boolean isCaseOfGoto, String exp) {
        // contains("<") is also true for text holding "<=", so such an expression counts as a
        // match for a taken jump.
        return isCaseOfGoto && exp.contains("<") ||
                !isCaseOfGoto && exp.contains(">=");
    }
}
