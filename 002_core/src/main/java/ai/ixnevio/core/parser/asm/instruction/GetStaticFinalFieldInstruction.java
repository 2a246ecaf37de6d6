/*
 * Holds the owner class name, field name and FieldStackValue of a static final field read. It does
 * not override getInputValues, so it reports no inputs and Instruction.getEarliestValueTime
 * returns 0 for it. The fingerprint is the text form of the three fields plus the base data.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;

public class GetStaticFinalFieldInstruction extends Instruction {

    private final String className;
    private final String staticFieldName;
    private final FieldStackValue fieldStaticValue;

    /**
     * Every argument is stored as given and none is checked for null; toString prints any null
     * among them as "null".
     */
    public GetStaticFinalFieldInstruction(int lineNumber, String label, int index, String name, String className, String staticFieldName, FieldStackValue fieldStaticValue) {
        super(new InstructionData(lineNumber, label, index, name));
        this.className = className;
        this.staticFieldName = staticFieldName;
        this.fieldStaticValue = fieldStaticValue;
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        return "GetStaticFinalFieldInstruction{" +
                ", className=" + className +
                ", staticFieldName=" + staticFieldName +
                ", fieldStaticValue=" + fieldStaticValue +
                ", super='" + super.toString() + "'}";
    }

    public String getClassName() {
        return className;
    }

    public String getStaticFieldName() {
        return staticFieldName;
    }

    public FieldStackValue getFieldStaticValue() {
        return fieldStaticValue;
    }
}
