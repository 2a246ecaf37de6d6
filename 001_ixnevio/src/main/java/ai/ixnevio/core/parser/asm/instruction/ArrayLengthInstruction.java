/*
 * Captures an arraylength step: the array reference popped from the stack and the length value
 * pushed in its place. Only the array reference is reported as evaluated. The fingerprint equals
 * the toString text, which prints both values and the superclass text.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;

import java.util.List;

import lombok.Getter;

/**
 * examples:
 * <b>arraylength</b>.
 */
public class ArrayLengthInstruction extends Instruction {
    @Getter
    private final StackValue arrayVariable;
    @Getter
    private final StackValue arrayLength;

    public ArrayLengthInstruction(InstructionInfo instructionInfo, StackValue arrayVariable, StackValue arrayLength) {
        super(instructionInfo);
        this.arrayVariable = arrayVariable;
        this.arrayLength = arrayLength;
    }

    /**
     * The length is a produced value, so it stays out of the evaluated list. List.of throws if
     * arrayVariable is null.
     */
    @Override
    public List<StackValue> getListStackValueEvaluated() {
        return List.of(this.arrayVariable);
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        return "ArrayLengthInstruction{" +
                "arrayVariable=" + arrayVariable +
                ", arrayLength=" + arrayLength +
                ", super='" + super.toString() + '\'' +
                '}';
    }
}
