/*
 * A single method lets each instruction kind update the shared path-building context when it is
 * processed.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.instruction.Instruction;

public interface InstructionHandler {

    void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction);

}
