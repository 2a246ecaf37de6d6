/*
 * Fallback for instructions without a dedicated handler: it only logs the instruction's name at
 * debug level and leaves the execution state unchanged.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.Instruction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultInstructionHandler implements InstructionHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultInstructionHandler.class);

    @Override
    public void handle(MethodExecutionState state, ClassLoader classLoader, Instruction instruction) {
        LOGGER.debug("Using the default handler, because there is not a specific handler for the instruction: " + instruction.getName());
    }
}
