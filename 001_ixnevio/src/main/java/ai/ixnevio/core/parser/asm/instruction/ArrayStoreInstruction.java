/*
 * Captures an array element store: the array, the index and the value written, all three consumed
 * from the stack and none produced. Rather than taking an InstructionInfo, the constructor builds
 * one from the line number, label, index and instruction text passed in. All three values are
 * reported as evaluated, and the fingerprint is the toString text.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;

import java.util.List;

import lombok.Getter;

/**
 * examples:
 * <b>iastore  -> data1[1]=5</b>
 */

public class ArrayStoreInstruction extends Instruction {
    @Getter
    private final StackValue arrayVariable;
    @Getter
    private final StackValue arrayIndex;
    @Getter
    private final StackValue arrayItemSaved;

    public ArrayStoreInstruction(int lineNumberOfSourceCode, String label, int index, String instruction, StackValue arrayVariable, StackValue arrayIndex, StackValue arrayItemSaved) {
        super(new InstructionInfo(lineNumberOfSourceCode, label, index, instruction));
        this.arrayVariable = arrayVariable;
        this.arrayIndex = arrayIndex;
        this.arrayItemSaved = arrayItemSaved;
    }

    @Override
    public List<StackValue> getListStackValueEvaluated() {
        return List.of(this.arrayVariable, this.arrayIndex, this.arrayItemSaved);
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    /**
     * toString asks the array value for its class type, so arrayVariable must be non-null even
     * when the instruction is only printed or fingerprinted.
     */
    @Override
    public String toString() {
        return "ArrayStoreInstruction{" +
                ", type='" + getArrayVariable().getClassType() + '\'' +
                ", arrayIndex='" + arrayIndex + '\'' +
                ", arrayItemSaved='" + arrayItemSaved + '\'' +
                ", super='" + super.toString() + '\'' +
                '}';
    }
}
