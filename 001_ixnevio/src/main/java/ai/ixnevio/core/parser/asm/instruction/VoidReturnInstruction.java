/*
 * Records a return with no value, holding only the line, label, index and name; its fingerprint is
 * its toString text.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;

public class VoidReturnInstruction extends Instruction {

    public VoidReturnInstruction(int lineNumber, String label, int index, String instruction) {
        super(new InstructionInfo(lineNumber,
                label,
                index, instruction
        ));
    }


    @Override
    public String buildFingerprint() {
        return this.toString();
    }

    @Override
    public String toString() {
        return "VoidReturnInstruction{" +
                "," +
                "super='" + super.toString() +
                "'}";
    }
}
