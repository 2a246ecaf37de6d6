/*
 * Holds one instruction's source line, label, position index and name.
 */
package ai.ixnevio.core.parser.asm.instruction.data;

public record InstructionInfo(
        int lineNumber,
        String label,
        int index,
        String name
) {
}
