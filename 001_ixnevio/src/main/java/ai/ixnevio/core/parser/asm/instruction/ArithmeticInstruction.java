/*
 * Records one binary arithmetic step of the bytecode: the kind of operation, whether it works on
 * floating-point values, the two operands taken from the stack and the value pushed as the result.
 * getListStackValueEvaluated reports the two operands, value1 before value2. The fingerprint is
 * just the toString text.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;

import java.util.List;

import lombok.Getter;

/**
 * Arithmetic operations on the stack
 * Example <b>iadd</b>
 *     iconst_2
 *     iconst_1
 *     iadd       -> value1 and value2 are popped, resultValue is pushed
 */
public class ArithmeticInstruction extends Instruction {
    /**
     * iadd / isub / fdiv / ddiv .....
     */
    @Getter
    private final Type type;
    @Getter
    private final boolean floatingPoint;
    @Getter
    private final StackValue value1;
    @Getter
    private final StackValue value2;
    @Getter
    private final StackValue resultValue;

    /**
     * value1 and value2 must not be null, because getListStackValueEvaluated passes them to
     * List.of, which throws NullPointerException on a null element.
     */
    public ArithmeticInstruction(InstructionInfo instructionInfo, Type type, boolean floatingPoint, StackValue value1, StackValue value2, StackValue resultValue) {
        super(instructionInfo);
        this.type = type;
        this.floatingPoint = floatingPoint;
        this.value1 = value1;
        this.value2 = value2;
        this.resultValue = resultValue;
    }

    @Override
    public List<StackValue> getListStackValueEvaluated() {
        return List.of(value1, value2);
    }

    @Override
    public String buildFingerprint() {
        // The fingerprint is the toString text, so any change to toString also changes the
        // fingerprint.
        return toString();
    }

    @Override
    public String toString() {
        return "ArithmeticInstruction{" +
                "index=" + getIndex() +
                ", super='" + super.toString() + '\'' +
                '}';
    }

    public enum Type {
        ADD,
        SUBTRACT,
        MULTIPLY,
        DIVIDE
    }
}
