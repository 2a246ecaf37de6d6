/*
 * Handles an integer-constant push by calling updateRealValueUpdated on the instruction's constant
 * value; nothing in the context is read or changed.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.instruction.IConstInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;

public class IConstInstructionHandler implements InstructionHandler{
    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        IConstInstruction iConstInstruction = (IConstInstruction) instruction;
        iConstInstruction.getConstantValue().updateRealValueUpdated();
    }
}
