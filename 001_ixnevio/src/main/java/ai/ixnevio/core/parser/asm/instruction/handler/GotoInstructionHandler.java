/*
 * Handles an unconditional jump by handing the context's adjustNextIndex the current test-case
 * path context, the target index, the instruction's own index and its from-continue flag.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.instruction.GotoInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GotoInstructionHandler implements InstructionHandler {

    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        GotoInstruction gotoInstruction = (GotoInstruction) instruction;
        methodPathBuilderContext.adjustNextIndex(methodPathBuilderContext.getTestCasePathContext(), gotoInstruction.getIndexToGo(), gotoInstruction.getIndex(), gotoInstruction.isFromContinue());
    }

}
