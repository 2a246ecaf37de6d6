/*
 * Handles a branch on whether two int-like values are equal, first checking concrete contents and
 * then adding an equality constraint with conversion.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.expression.creator.EqualityWithConversionCreator;

import java.util.Objects;

public class IntEqualsBranchHandler extends AbstractBranchHandler {

    @Override
    protected boolean isConditionMet(Value oldValue, Value newValue) {
        // Char values are adjusted first because Objects.equals also compares boxed types:
        // Character 'a' and Integer 97 are not equal.
        InstructionHandlerUtil instructionHandlerUtil = new InstructionHandlerUtil(classLoader);
        instructionHandlerUtil.adjustCharValueIfNecessary(oldValue, newValue);
        return Objects.equals(oldValue.getContentValue(), newValue.getContentValue());
    }

    @Override
    protected void addConstraint(MethodExecutionState methodExecutionState, Value oldValue, Value newValue, boolean isConditionMet) {
        // isConditionMet makes the creator record either equality or inequality of the two values.
        methodExecutionState.getSmtSolver().addExpressionCreator(
                new EqualityWithConversionCreator(oldValue, newValue, isConditionMet)
        );
    }

    @Override
    protected boolean expressionMatches(boolean isConditionMet, String expression) {
        // A taken branch matches an expression with ==, and an untaken branch matches one with !=.
        return (isConditionMet && expression.contains("==")) ||
                (!isConditionMet && expression.contains("!="));
    }
}
