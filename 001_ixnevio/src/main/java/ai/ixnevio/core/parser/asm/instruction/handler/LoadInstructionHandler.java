/*
 * Handles a load by passing the origin variable's resolved state to its copy, so later
 * instructions see the same value.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.VariableStackValue;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.LoadInstruction;

public class LoadInstructionHandler implements InstructionHandler {
    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        LoadInstruction loadInstruction = (LoadInstruction)instruction;
        VariableStackValue origin = loadInstruction.getOrigin();
        VariableStackValue copy = loadInstruction.getCopy();
        // The real value and the invoke-dynamic value are both assigned from the origin, so the
        // copy refers to what the origin holds.
        copy.setRealValue(origin.getRealValue());
        copy.setInvokeDynamicStackValue(origin.getInvokeDynamicStackValue());
    }
}
