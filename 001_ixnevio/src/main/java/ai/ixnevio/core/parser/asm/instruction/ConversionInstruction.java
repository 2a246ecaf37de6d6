/*
 * Captures a primitive conversion such as int to long: one value popped and one converted value
 * pushed. No separate field records which conversion ran. Only the input is reported as evaluated.
 * The fingerprint is the toString text, which prints both values and the superclass text.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;

import java.util.List;

import lombok.Getter;

/**
 * example
 * <b>i2l</b>
 * <b>i2f</b>
 * <b>i2d</b>
 * <b>l2i</b>
 * <b>l2f</b>
 * <b>l2d</b>
 * <b>f2i</b>
 * <b>f2l</b>
 * <b>f2d</b>
 * <b>d2i</b>
 * <b>d2l</b>
 * <b>d2f</b>
 * <b>i2b</b>
 * <b>i2c</b>
 * <b>i2s</b>
 */
public class ConversionInstruction extends Instruction {
    @Getter
    private final StackValue value;
    @Getter
    private final StackValue resultValue;

    public ConversionInstruction(InstructionInfo instructionInfo, StackValue value, StackValue resultValue) {
        super(instructionInfo);
        this.value = value;
        this.resultValue = resultValue;
    }

    /**
     * value must be non-null, since List.of throws NullPointerException on a null element.
     */
    @Override
    public List<StackValue> getListStackValueEvaluated() {
        return List.of(this.value);
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        return "ConversionInstruction{" +
                "value=" + value +
                ", resultValue=" + resultValue +
                ", super='" + super.toString() + '\'' +
                '}';
    }
}
