/*
 * Captures a numeric comparison: two operand values, the value it produces and a flag for
 * floating-point operands. The two operands are the inputs used for timing, while the result value
 * only appears in the text form that serves as the fingerprint.
 */
package ai.ixnevio.core.parser.asm.instruction;

import java.util.List;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;

public class CompareNumbersInstruction extends Instruction {

    /**
     * This flag is kept for callers and is not written by toString, so it does not change the
     * fingerprint.
     */
    private final boolean isFloatingPoint;
    private final StackValue value1;
    private final StackValue value2;
    private final StackValue resultValue;

    public CompareNumbersInstruction(InstructionData data, boolean isFloatingPoint, StackValue value1, StackValue value2, StackValue resultValue) {
        super(data);
        this.isFloatingPoint = isFloatingPoint;
        this.value1 = value1;
        this.value2 = value2;
        this.resultValue = resultValue;
    }

    @Override
    public List<StackValue> getInputValues() {
        // The order is first operand, then second. Both must be non-null since List.of rejects
        // nulls.
        return List.of(value1, value2);
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        return "CompareNumbersInstruction{" +
                "value1=" + value1 +
                ", value2=" + value2 +
                ", resultValue=" + resultValue +
                ", super='" + super.toString() + "'}";
    }

    public boolean isFloatingPoint() {
        return isFloatingPoint;
    }

    public StackValue getValue1() {
        return value1;
    }

    public StackValue getValue2() {
        return value2;
    }

    public StackValue getResultValue() {
        return resultValue;
    }
}
