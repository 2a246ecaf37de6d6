/*
 * Fallback handler that only logs, at debug level, the name of an instruction with no specific
 * handler, leaving the path context unchanged.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.instruction.Instruction;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DefaultInstructionHandler implements InstructionHandler {

    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        log.debug("Using the default handler, because there is not a specific handler for the instruction: " + instruction.getName());
    }
}
