/*
 * Handles numeric compare instructions. It creates a fresh result value and stores it in the
 * result slot. When both operands are numbers, it adds a NumberCompareCreator that ties the two
 * operands to the result on the SMT solver.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.CompareNumbersInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.smt.z3.expression.creator.numbers.NumberCompareCreator;

public class NumberOperationInstructionHandler implements InstructionHandler {
    @Override
    public void handle(MethodExecutionState state, ClassLoader classLoader, Instruction instruction) {
        CompareNumbersInstruction compareNumbersInstruction = (CompareNumbersInstruction) instruction;
        Value leftSideValue = state.getValueCreator().createValueFromParserStackValue(compareNumbersInstruction.getValue1());
        Value rightSideValue = state.getValueCreator().createValueFromParserStackValue(compareNumbersInstruction.getValue2());
        Value result = state.getValueCreator().createNewValue(compareNumbersInstruction.getResultValue().getClassType(), compareNumbersInstruction.getResultValue().getGenericType());
        compareNumbersInstruction.getResultValue().updateValue(result);
        if (TypeUtil.isNumber(leftSideValue.getValueType()) && TypeUtil.isNumber(rightSideValue.getValueType())) {
            // Unlike the arithmetic handler, nothing is folded here, so even two filled operands
            // go to the solver, while non-numeric operands leave the result unconstrained.
            state.getSmtSolver().addExpressionCreator(new NumberCompareCreator(leftSideValue, rightSideValue, result));
        }
    }
}
