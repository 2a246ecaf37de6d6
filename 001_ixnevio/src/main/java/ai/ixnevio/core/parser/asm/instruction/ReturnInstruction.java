/*
 * Records a value-returning instruction. Its InstructionInfo is built from the line, label, index
 * and name passed in, and the returned stack value is its single evaluated operand.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;

import java.util.List;

import lombok.Getter;

@Getter
public class ReturnInstruction extends Instruction {

    private final StackValue evaluated;

    public ReturnInstruction(int lineNumber, String label, int index, String instruction, StackValue evaluated) {
        super(new InstructionInfo(
                lineNumber,
                label,
                index,
                instruction
        ));
        this.evaluated = evaluated;
    }

    @Override
    public List<StackValue> getListStackValueEvaluated() {
        // List.of rejects null, so a null evaluated value makes this throw NullPointerException.
        return List.of(evaluated);
    }

    @Override
    public String buildFingerprint() {
        return this.toString();
    }

    @Override
    public String toString() {
        return "ReturnInstruction{" +
                "evaluated='" + evaluated +
                "',super='" + super.toString() +
                "'}";
    }

}
