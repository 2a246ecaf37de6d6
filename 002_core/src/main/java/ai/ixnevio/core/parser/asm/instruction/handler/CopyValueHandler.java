/*
 * Passes a loaded local variable's origin value, and its invoke-dynamic stack value, on to the
 * copy stack value, so that later instructions reading the copy see what the origin held.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.VariableStackValue;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.LoadInstruction;

public class CopyValueHandler implements InstructionHandler {

    @Override
    public void handle(MethodExecutionState state, ClassLoader loader, Instruction instruction) {
        // Registering this handler for anything other than a LoadInstruction makes this cast throw
        // ClassCastException.
        LoadInstruction loadInstruction = (LoadInstruction) instruction;
        VariableStackValue origin = loadInstruction.getOrigin();
        VariableStackValue copy = loadInstruction.getCopy();
        copy.updateValue(origin.getValue());
        copy.setInvokeDynamicStackValue(origin.getInvokeDynamicStackValue());
    }
}
