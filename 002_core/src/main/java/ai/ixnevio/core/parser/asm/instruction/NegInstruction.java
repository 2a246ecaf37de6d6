/*
 * Holds a negation instruction: one input stack value, a flag for floating-point operands, and the
 * stack value that receives the result. Only the operand is reported as input. The fingerprint is
 * the toString text, so all three fields affect it.
 */
package ai.ixnevio.core.parser.asm.instruction;

import java.util.List;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;

public class NegInstruction extends Instruction {

    private final StackValue value;
    private final boolean floatingPoint;
    private final StackValue resultValue;

    public NegInstruction(InstructionData instructionData, StackValue value, boolean floatingPoint, StackValue resultValue) {
        super(instructionData);
        this.value = value;
        this.floatingPoint = floatingPoint;
        this.resultValue = resultValue;
    }

    @Override
    public List<StackValue> getInputValues() {
        // The result value is not an input and is left out here; List.of makes the list immutable
        // and throws on a null operand.
        return List.of(value);
    }

    @Override
    public String buildFingerprint() {
        // The fingerprint includes floatingPoint and resultValue, so an int negation and a
        // floating-point negation of the same value give different fingerprints.
        return toString();
    }

    @Override
    public String toString() {
        return "NEGInstruction{" +
                "value=" + value +
                ", floatingPoint=" + floatingPoint +
                ", resultValue=" + resultValue +
                ", super='" + super.toString() + "'" +
                "}";
    }

    public StackValue getValue() {
        return value;
    }

    public boolean isFloatingPoint() {
        return floatingPoint;
    }

    public StackValue getResultValue() {
        return resultValue;
    }
}
