/*
 * Captures a constant push, holding the pushed value as a StackValue together with an
 * InstructionInfo built from the raw line number, label, index and text.
 * getListStackValueEvaluated is not overridden, and the fingerprint is the toString text.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;

public class IConstInstruction extends Instruction {
    private final StackValue constantValue;

    public IConstInstruction(int lineNumberOfSourceCode, String label, int index, String instruction,
                             StackValue  constantValue) {
        super(new InstructionInfo(lineNumberOfSourceCode, label, index, instruction));
        this.constantValue = constantValue;
    }

    public StackValue getConstantValue() {
        return constantValue;
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    /**
     * Reads the real value of the constant, so constantValue must be non-null.
     */
    @Override
    public String toString() {
        return "IConstInstruction{" +
                "value='" + constantValue.getRealValue() + '\'' +
                ",super='" + super.toString() + '\'' +
                '}';
    }
}
