package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;

import lombok.Getter;

/**
 * Unconditional jump (GOTO L1) to another instruction index.
 * No evaluations in this instruction.
 */
public class GotoInstruction extends Instruction {
    /**
     * index of the instruction to jump to
     */
    @Getter
    private final int indexToGo;
    /**
     * if is reference to continue
     */
    @Getter
    private final boolean fromContinue;

    /**
     * indexToGo is an instruction index, not a source line number.
     */
    public GotoInstruction(int lineNumberOfSourceCode, String label, int index, String instruction, int indexToGo, boolean fromContinue) {
        super(new InstructionInfo(lineNumberOfSourceCode, label, index, instruction));
        this.indexToGo = indexToGo;
        this.fromContinue = fromContinue;
    }

    /**
     * The fingerprint includes the target index but not fromContinue. getListStackValueEvaluated
     * is not overridden, since a jump reads no stack value.
     */
    @Override
    public String buildFingerprint() {
        return toString();
    }
    @Override
    public String toString() {
        return "GotoInstruction{" +
                "indexToGo='" + indexToGo + '\'' +
                ",super='" + super.toString() + '\'' +
                '}';
    }
}
