/*
 * Captures a numeric comparison that pops two values and pushes one result, with a flag set for
 * floating-point compares. Both operands are reported as evaluated in value1, value2 order, while
 * resultValue is output only. The fingerprint is the toString text, which prints the three values
 * but not the floating-point flag.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;

import java.util.List;

import lombok.Getter;

/**
 * Comparison of two numbers on the stack (lcmp, fcmpl, fcmpg, dcmpl, dcmpg).
 *
 * example ->
 * float needMigration =20;
 * if (needMigration < 7.f) {
 * <b>fload</b> [needMigration]
 * <b>ldc</b> 	    float 7.0f
 * <b>fcmpg</b>
 * <b>ifge</b> 	L1
 */
public class CompareNumbersInstruction extends Instruction {
    @Getter
    private final boolean isFloatingPoint;
    @Getter
    private final StackValue value1;
    @Getter
    private final StackValue value2;
    @Getter
    private final StackValue resultValue;

    public CompareNumbersInstruction(InstructionInfo instructionInfo, boolean isFloatingPoint, StackValue value1, StackValue value2, StackValue resultValue) {
        super(instructionInfo);
        this.isFloatingPoint = isFloatingPoint;
        this.value1 = value1;
        this.value2 = value2;
        this.resultValue = resultValue;
    }

    /**
     * Neither operand may be null, because List.of rejects null elements with
     * NullPointerException.
     */
    @Override
    public List<StackValue> getListStackValueEvaluated() {
        return List.of(this.value1, this.value2);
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
                ", super='" + super.toString() + '\'' +
                '}';
    }
}
