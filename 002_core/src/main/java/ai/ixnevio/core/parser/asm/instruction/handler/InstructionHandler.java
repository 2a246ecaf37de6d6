/*
 * Contract for processing one instruction against the current execution state and class loader;
 * implementations in this package cast the instruction to the type they expect.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.Instruction;

public interface InstructionHandler {

    void handle(MethodExecutionState state, ClassLoader loader, Instruction instruction);
}
