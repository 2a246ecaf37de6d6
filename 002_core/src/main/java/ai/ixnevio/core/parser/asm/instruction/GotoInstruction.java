/*
 * Stores the index a jump leads to. It has no input values, so its earliest value time is 0, and
 * the target index is part of its fingerprint text.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;

public class GotoInstruction extends Instruction {

    private final int indexToGo;

    public GotoInstruction(int lineNumber, String label, int index, String name, int indexToGo) {
        super(new InstructionData(lineNumber, label, index, name));
        this.indexToGo = indexToGo;
    }

    public int getIndexToGo() {
        return indexToGo;
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        return "GotoInstruction{" + "indexToGo='" + indexToGo + "'," + "super='" + super.toString() + "'}";
    }
}
