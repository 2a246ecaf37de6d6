/*
 * Captures an array element load: the array and the index consumed from the stack, and the element
 * value produced. The array and the index are reported as evaluated in that order, while the
 * returned item stays out of that list. The fingerprint is the toString text.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;

import java.util.List;

import lombok.Getter;

/**
 * examples:
 * <b>aaload</b>  -> fileNames[1]
 */

public class ArrayLoadInstruction extends Instruction {
    @Getter
    private final StackValue arrayVariable;
    @Getter
    private final StackValue arrayIndex;
    @Getter
    private final StackValue arrayItemReturned;

    public ArrayLoadInstruction(InstructionInfo instructionInfo, StackValue arrayVariable, StackValue arrayIndex, StackValue arrayItemReturned) {
        super(instructionInfo);
        this.arrayVariable = arrayVariable;
        this.arrayIndex = arrayIndex;
        this.arrayItemReturned = arrayItemReturned;
    }

    /**
     * The order is array first, index second. A null in either makes List.of throw
     * NullPointerException.
     */
    @Override
    public List<StackValue> getListStackValueEvaluated() {
        return List.of(this.arrayVariable, this.arrayIndex);
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        return "ArrayLoadInstruction{" +
                "arrayVariable=" + arrayVariable +
                ", arrayIndex=" + arrayIndex +
                ", arrayItemReturned=" + arrayItemReturned +
                ", super='" + super.toString() + '\'' +
                '}';
    }
}
