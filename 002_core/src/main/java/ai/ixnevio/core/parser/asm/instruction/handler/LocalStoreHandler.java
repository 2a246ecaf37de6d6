/*
 * Records a jump in the execution state by passing the instruction's target index and its own
 * index to recordBranch; nothing about values or the stack is changed.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.GotoInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalStoreHandler implements InstructionHandler {

    private static final Logger logger = LoggerFactory.getLogger(LocalStoreHandler.class);

    @Override
    public void handle(MethodExecutionState methodExecutionState, ClassLoader classLoader, Instruction instruction) {
        GotoInstruction gotoInstruction = (GotoInstruction) instruction;
        methodExecutionState.recordBranch(gotoInstruction.getIndexToGo(), gotoInstruction.getIndex());
    }
}
