/*
 * Records one array store as three stack values (array reference, index, stored item) on top of
 * the shared position data. It reports all three as its inputs, so
 * Instruction.getEarliestValueTime can pick the oldest of them.
 */
package ai.ixnevio.core.parser.asm.instruction;

import java.util.List;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;

public class ArrayStoreInstruction extends Instruction {

    private final StackValue arrayRef;
    private final StackValue arrayIndex;
    private final StackValue arrayItem;

    public ArrayStoreInstruction(int lineNumber, String label, int index, String name, StackValue arrayRef, StackValue arrayIndex, StackValue arrayItem) {
        super(new InstructionData(lineNumber, label, index, name));
        this.arrayRef = arrayRef;
        this.arrayIndex = arrayIndex;
        this.arrayItem = arrayItem;
    }

    @Override
    public List<StackValue> getInputValues() {
        // The order is reference, index, item. List.of rejects null elements, so all three values
        // must be non-null whenever inputs are requested.
        return List.of(arrayRef, arrayIndex, arrayItem);
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        // This calls getClassType on the array reference, so a null reference fails here and in
        // buildFingerprint as well.
        return "ArrayStoreInstruction{, type='" + getArrayRef().getClassType() + "', arrayIndex='" + arrayIndex + "', arrayItemSaved='" + arrayItem + "', super='" + super.toString() + "'}";
    }

    public StackValue getArrayRef() {
        return arrayRef;
    }

    public StackValue getArrayIndexValue() {
        return arrayIndex;
    }

    public StackValue getArrayItem() {
        return arrayItem;
    }
}
