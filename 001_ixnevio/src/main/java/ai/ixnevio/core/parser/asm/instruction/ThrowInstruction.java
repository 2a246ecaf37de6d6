/*
 * Records a throw instruction that holds the stack value of the thrown object, which is its only
 * evaluated operand.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;

import java.util.List;

import lombok.Getter;

@Getter
public class ThrowInstruction extends Instruction {
    private final StackValue stackValue;

    public ThrowInstruction(int lineNumber, String label, int index, String instruction, StackValue stackValue) {
        super(new InstructionInfo(
                lineNumber,
                label,
                index,
                instruction
        ));
        this.stackValue = stackValue;
    }

    @Override
    public List<StackValue> getListStackValueEvaluated() {
        return List.of(stackValue);
    }

    @Override
    public String buildFingerprint() {
        return this.toString();
    }

    /**
     * Only the thrown value's class type is printed. The fingerprint therefore tells throws apart
     * by exception type and base text, not by which value is thrown.
     */
    @Override
    public String toString() {
        return "ThrowInstruction{" +
                "exception='" + getStackValue().getClassType() +
                "',super='" + super.toString() +
                "'}";
    }
}
