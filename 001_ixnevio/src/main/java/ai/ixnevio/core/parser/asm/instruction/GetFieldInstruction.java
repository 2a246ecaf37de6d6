/*
 * Captures a field read through a FieldStackValue, plus a flag for a public member from an
 * external class. The constructor assembles the InstructionInfo from the raw line number, label,
 * index and name. The field value is the only evaluated value, and the fingerprint is the toString
 * text.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;

import java.util.List;

import lombok.Getter;

/**
 * getField instruction
 * example: <b>getField: {name=aaStaticValue3DInt}</b>
 */
public class GetFieldInstruction extends Instruction {
    @Getter
    private final FieldStackValue fieldStackValue;
    @Getter
    private final boolean publicMemberFromExternalClass;

    public GetFieldInstruction(int lineNumber, String label, int index, String instructionName, FieldStackValue fieldStackValue, boolean publicMemberFromExternalClass) {
        super(new InstructionInfo(lineNumber, label, index, instructionName));
        this.fieldStackValue = fieldStackValue;
        this.publicMemberFromExternalClass = publicMemberFromExternalClass;
    }

    @Override
    public List<StackValue> getListStackValueEvaluated() {
        return List.of(this.fieldStackValue);
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    /**
     * The external-class flag is not printed, so two reads that differ only in that flag give the
     * same fingerprint.
     */
    @Override
    public String toString() {
        return "GetFieldInstruction{" +
                "fieldStackValue=" + fieldStackValue +
                ", super='" + super.toString() + '\'' +
                '}';
    }


}
