/*
 * Handles a two-operand not-equal jump. The concrete case compares the operands' contents after a
 * char adjustment. The symbolic case adds an equality constraint, negated when the jump is taken.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.expression.creator.EqualityWithConversionCreator;

import java.util.Objects;

public class IfNotEqualHandler extends AbstractBranchHandler {

    @Override
    protected boolean isConditionMet(Value value1, Value value2) {
        // Uses the classLoader field that handle stores before calling this method.
        InstructionHandlerUtil util = new InstructionHandlerUtil(classLoader);
        util.adjustCharValueIfNecessary(value1, value2);
        // Objects.equals treats two nulls as equal and needs matching types, so Integer 1 and Long
        // 1L are unequal and the jump is taken.
        return !Objects.equals(value1.getContentValue(), value2.getContentValue());
    }

    @Override
    protected void addConstraint(MethodExecutionState state, Value value1, Value value2, boolean isCaseOfGoto) {
        // A taken jump means the operands differ, so the equality is asserted with its flag set to
        // !isCaseOfGoto.
        state.getSmtSolver().addExpression(
                new EqualityWithConversionCreator(value1, value2, !isCaseOfGoto));
    }

    @Override
    protected boolean expressionMatches(boolean isCaseOfGoto, String exp) {
        return isCaseOfGoto && exp.contains("!=") || !isCaseOfGoto && exp.contains("==");
    }
}
