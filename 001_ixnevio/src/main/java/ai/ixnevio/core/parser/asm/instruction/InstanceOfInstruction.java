/*
 * Captures an instanceof test: the value popped, the class name tested against, and the result
 * value pushed. Only the tested value is reported as evaluated. The fingerprint is the toString
 * text with the value, the class name and the result.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;

import java.util.List;

import lombok.Getter;

/**
 *         examples:
 *         if (args instanceof Object[]) {
 *         instanceof [Ljava/lang/Object;
 */
public class InstanceOfInstruction extends Instruction {
    @Getter
    private final StackValue value;
    @Getter
    private final String className;
    @Getter
    private final StackValue resultValue;


    public InstanceOfInstruction(InstructionInfo instructionInfo, StackValue value, String className, StackValue resultValue) {
        super(instructionInfo);
        this.value = value;
        this.className = className;
        this.resultValue = resultValue;
    }

    /**
     * value must be non-null, since List.of rejects null elements. className and resultValue are
     * not part of this list.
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
        return "InstanceOfInstruction{" +
                "value=" + value +
                ", className=" + className +
                ", resultValue=" + resultValue +
                ", super='" + super.toString() + '\'' +
                '}';
    }
}
