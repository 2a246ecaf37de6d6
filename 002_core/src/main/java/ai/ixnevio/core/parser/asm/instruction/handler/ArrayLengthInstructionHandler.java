/*
 * Models an array length read. The array operand becomes a value and is written back to its slot.
 * A fresh length value with no content is then tied to the array by an ArrayLengthCreator on the
 * SMT solver, so the length is always left to the solver, even when the array is known.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.ArrayLengthInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.smt.z3.expression.creator.array.ArrayLengthCreator;

public class ArrayLengthInstructionHandler implements InstructionHandler {
    @Override
    public void handle(MethodExecutionState state, ClassLoader classLoader, Instruction instruction) {
        ArrayLengthInstruction arrayLengthInstruction = (ArrayLengthInstruction) instruction;
        Value arrayVariable = state.getValueCreator().createValueFromParserStackValue(arrayLengthInstruction.getArrayVariable());
        arrayLengthInstruction.getArrayVariable().updateValue(arrayVariable);
        StackValue arrayLength = arrayLengthInstruction.getArrayLength();
        Value arrayResultValue = state.getValueCreator().createNewValue(arrayLength.getClassType(), arrayLength.getGenericType(), null, null, null);
        // The length value inherits the array's reflection second-check flag.
        arrayResultValue.setNeedReflectionSecondCheck(arrayVariable.isNeedReflectionSecondCheck());
        state.getSmtSolver().addExpressionCreator(new ArrayLengthCreator(arrayVariable, arrayResultValue));
        arrayLengthInstruction.getArrayLength().updateValue(arrayResultValue);
    }
}
