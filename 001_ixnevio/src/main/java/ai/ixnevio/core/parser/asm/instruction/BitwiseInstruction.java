package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;

import java.util.List;

import lombok.Getter;

/**
 * Bitwise and shift operations: and, or, xor, shl, shr, ushr.
 */
public class BitwiseInstruction extends Instruction {
    /**
     * iand / ishl / lor / ior / ixor
     */
    @Getter
    private final Type type;
    @Getter
    private final StackValue value1;
    @Getter
    private final StackValue value2;
    @Getter
    private final StackValue resultValue;


    public BitwiseInstruction(InstructionInfo instructionInfo, Type type, StackValue value1, StackValue value2, StackValue resultValue) {
        super(instructionInfo);
        this.type = type;
        this.value1 = value1;
        this.value2 = value2;
        this.resultValue = resultValue;
    }

    @Override
    public List<StackValue> getListStackValueEvaluated() {
        // Both operands are read and resultValue is left out. List.of throws on a null operand.
        return List.of(this.value1, this.value2);
    }

    @Override
    public String buildFingerprint() {
        // The fingerprint holds only the index and the base text, not the operation type.
        return toString();
    }

    @Override
    public String toString() {
        return "BitwiseInstruction{" +
                "index=" + getIndex() +
                ", super='" + super.toString() + '\'' +
                '}';
    }

    public enum Type {
        AND,
        OR,
        XOR, // bitwise exclusive OR
        LEFT_SHIFT,
        /**
         * For int -8 (0xFFFFFFF8) shifted by 1, RIGHT_SHIFT gives -4 and U_RIGHT_SHIFT gives
         * 2147483644 (0x7FFFFFFC).
         */
        RIGHT_SHIFT, // left operand is shifted right by s bit positions and the sign extension of the result replaces bits in-1 through 32 -s in the result
        U_RIGHT_SHIFT // left operand is shifted right by s bit positions and zero extension replaces bits in -1 through 32 -s in the result
    }
}
