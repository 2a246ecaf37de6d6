/*
 * Ends a void method by setting a fixed VOID value as the execution state's return value; the
 * instruction itself is not read.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.Instruction;

public class VoidReturnInstructionHandler implements InstructionHandler {

    @Override
    public void handle(MethodExecutionState methodExecutionState, ClassLoader classLoader, Instruction ins) {
        methodExecutionState.setReturnValue(Value.builder().ixnevioType(IxnevioType.VOID).fixed(true).build());
    }

}
