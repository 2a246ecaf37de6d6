/*
 * Records a remainder instruction with its two operands, a floating-point flag and the result
 * stack value. Both operands are reported as evaluated, value1 before value2.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;

import java.util.List;

import lombok.Getter;

@Getter
public class REMInstruction extends Instruction {
    private final boolean floatingPoint;
    private final StackValue value1;
    private final StackValue value2;
    private final StackValue resultValue;

    public REMInstruction(InstructionInfo instructionInfo, boolean floatingPoint, StackValue value1, StackValue value2, StackValue resultValue) {
        super(instructionInfo);
        this.floatingPoint = floatingPoint;
        this.value1 = value1;
        this.value2 = value2;
        this.resultValue = resultValue;
    }

    @Override
    public List<StackValue> getListStackValueEvaluated() {
        return List.of(
                value1,
                value2
        );
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }


    /**
     * Only the index and the base class's text are printed, and buildFingerprint returns this
     * string. Two remainder instructions with different operands but the same base text therefore
     * get the same fingerprint.
     */
    @Override
    public String toString() {
        return "REMInstruction{" +
                "index=" + getIndex() +
                ", super='" + super.toString() +
                "'}";
    }
}
