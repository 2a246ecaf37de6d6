/*
 * Wraps the value pushed by a constant step. That value is not reported as an input, so the
 * earliest value time is 0, and the fingerprint prints value.getValue() rather than the whole
 * StackValue.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;

public class IConstInstruction extends Instruction {

    private final StackValue value;

    public IConstInstruction(int lineNumber, String label, int index, String name, StackValue value) {
        super(new InstructionData(lineNumber, label, index, name));
        this.value = value;
    }

    public StackValue getValue() {
        return value;
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        // This dereferences value, so it must be non-null for toString and buildFingerprint.
        return "IConstInstruction{" + "value='" + value.getValue() + "'," + "super='" + super.toString() + "'}";
    }
}
