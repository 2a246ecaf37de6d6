/*
 * Captures array creation: the new array value and the element count used to size it. Only the
 * count is reported as evaluated, since the array itself is the result. The fingerprint reuses
 * toString.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;

import java.util.List;

import lombok.Getter;

/**
 * examples:
 * <b>new byte[6]</b>
 * <b>newarray int</b>
 * <b>anewarray java/lang/String</b>
 * <b>multianewarray java/lang/String[][] 1</b> to specify the number of dimensions
 */
public class ArrayNewInstruction extends Instruction {
    @Getter
    private final StackValue arrayVariable;
    @Getter
    private final StackValue numberOfElements;

    /**
     * Both values are stored as given. toString prints them directly, so a null shows there as the
     * text null, but a null numberOfElements makes getListStackValueEvaluated throw.
     */
    public ArrayNewInstruction(InstructionInfo instructionInfo, StackValue arrayVariable, StackValue numberOfElements) {
        super(instructionInfo);
        this.arrayVariable = arrayVariable;
        this.numberOfElements = numberOfElements;
    }

    /**
     * Returns a one-element list. numberOfElements must be non-null or List.of throws
     * NullPointerException.
     */
    @Override
    public List<StackValue> getListStackValueEvaluated() {
        return List.of(this.numberOfElements);
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        return "ArrayNewInstruction{" +
                "arrayVariable=" + arrayVariable +
                ", numberOfElements=" + numberOfElements +
                ", super='" + super.toString() + '\'' +
                '}';
    }
}
