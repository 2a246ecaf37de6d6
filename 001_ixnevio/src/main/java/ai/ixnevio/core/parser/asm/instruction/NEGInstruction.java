/*
 * Records a negation instruction: the operand taken from the stack, whether it is floating point,
 * and the stack value that receives the result. Only the operand is reported as evaluated, not the
 * result.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;

import java.util.List;

import lombok.Getter;

@Getter
public class NEGInstruction extends Instruction {
    private final StackValue value;
    private final boolean floatingPoint;
    private final StackValue resultValue;

    public NEGInstruction(InstructionInfo instructionInfo, StackValue value, boolean floatingPoint, StackValue resultValue) {
        super(instructionInfo);
        this.value = value;
        this.floatingPoint = floatingPoint;
        this.resultValue = resultValue;
    }


    @Override
    public List<StackValue> getListStackValueEvaluated() {
        return List.of(value);
    }

    /**
     * The fingerprint is the full toString text, so it changes whenever any printed field or the
     * base class's text changes.
     */
    @Override
    public String buildFingerprint() {
        return toString();
    }


    @Override
    public String toString() {
        return "NEGInstruction{" +
                "value=" + value +
                ", floatingPoint=" + floatingPoint +
                ", resultValue=" + resultValue +
                ", super='" + super.toString() +
                "'}";
    }
}
