/*
 * Refreshes the timestamp of the constant instruction's stack value and does nothing else, leaving
 * its value and the solver unchanged.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.IConstInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;

public class StackResetHandler implements InstructionHandler {

    @Override
    public void handle(MethodExecutionState methodExecutionState, ClassLoader classLoader, Instruction instruction) {
        IConstInstruction iConstInstruction = (IConstInstruction) instruction;
        iConstInstruction.getValue().refreshTimestamp();
    }
}
