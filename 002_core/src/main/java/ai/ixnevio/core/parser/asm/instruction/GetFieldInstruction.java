/*
 * Describes a field read through a FieldStackValue plus a static flag. The field value is the only
 * input reported for timing, and the fingerprint is the text form.
 */
package ai.ixnevio.core.parser.asm.instruction;

import java.util.List;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;

public class GetFieldInstruction extends Instruction {

    private final FieldStackValue fieldValue;
    /**
     * This flag is not included in toString, so static and instance reads of the same field value
     * give the same fingerprint.
     */
    private final boolean isStatic;

    public GetFieldInstruction(int lineNumber, String label, int index, String name, FieldStackValue fieldValue, boolean isStatic) {
        super(new InstructionData(lineNumber, label, index, name));
        this.fieldValue = fieldValue;
        this.isStatic = isStatic;
    }

    @Override
    public List<StackValue> getInputValues() {
        // List.of throws on null, so the field value must be set before inputs are asked for.
        return List.of(fieldValue);
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        return "GetFieldInstruction{" +
                "fieldStackValue=" + fieldValue + ", super='" + super.toString() + "'}";
    }

    public FieldStackValue getFieldValue() {
        return fieldValue;
    }

    public boolean isStatic() {
        return isStatic;
    }
}
