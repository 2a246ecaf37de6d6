/*
 * Pairs the value before a cast check with the value that results from it. Only the original
 * counts as an input, and the fingerprint is the text form, which holds both values and the base
 * position data.
 */
package ai.ixnevio.core.parser.asm.instruction;

import java.util.List;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;

public class CheckCastInstruction extends Instruction {

    private final StackValue originalValue;
    private final StackValue checkedValue;

    public CheckCastInstruction(InstructionData data, StackValue originalValue, StackValue checkedValue) {
        super(data);
        this.originalValue = originalValue;
        this.checkedValue = checkedValue;
    }

    @Override
    public List<StackValue> getInputValues() {
        // The checked value is the result, not an input, so it never affects getEarliestValueTime.
        // The original must be non-null because List.of rejects nulls.
        return List.of(originalValue);
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        return "CheckCastInstruction{" +
                "originalStackValue=" + originalValue +
                ", checkedStackValue=" + checkedValue +
                ", super='" + super.toString() + "'}";
    }

    public StackValue getOriginalValue() {
        return originalValue;
    }

    public StackValue getCheckedValue() {
        return checkedValue;
    }
}
