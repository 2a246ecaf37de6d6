/*
 * Converts a throw instruction's operand into a value, marks it as EXCEPTION regardless of its
 * prior type, and hands it to the execution state with the try-catch blocks surrounding the
 * instruction.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.ThrowInstruction;

public class ThrowInstructionHandler implements InstructionHandler {

    @Override
    public void handle(MethodExecutionState methodExecutionState, ClassLoader classLoader, Instruction ins) {
        ThrowInstruction instruction = (ThrowInstruction) ins;
        Value value = methodExecutionState.getValueCreator().createValueFromParserStackValue(instruction.getException());
        // The EXCEPTION type is set before the hand-off so the value is treated as a thrown
        // exception.
        value.setIxnevioType(IxnevioType.EXCEPTION);
        methodExecutionState.setReturnValueOrTryCatch(classLoader, value, instruction.getTryCatchBlocksSurrounding());
    }

}
