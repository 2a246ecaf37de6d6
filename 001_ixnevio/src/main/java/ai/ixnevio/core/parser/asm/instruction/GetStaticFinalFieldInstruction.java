/*
 * Captures a read of a static final field, keeping the owner class name, the field name and the
 * field value separately. The constructor builds its InstructionInfo from the raw line number,
 * label, index and instruction text. getListStackValueEvaluated is not overridden, so the
 * evaluated list is whatever Instruction supplies. The fingerprint is the toString text with all
 * three parts.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;

import lombok.Getter;

/**
 * Get static final field value, e.g.:
 * getstatic javax/el/Constants.LANGUAGE_JAVA Ljava/lang/String;
 */

public class GetStaticFinalFieldInstruction extends Instruction {
    /**
     * example: javax/el/Constants
     */
    @Getter
    private final String className;
    /**
     * example: LANGUAGE_JAVA
     */
    @Getter
    private final String staticFieldName;
    /**
     * example: String LANGUAGE_JAVA = "java";
     */
    @Getter
    private final FieldStackValue fieldStaticValue;

    public GetStaticFinalFieldInstruction(int lineNumber, String label, int index, String instruction,
                                          String className, String staticFieldName, FieldStackValue fieldStaticValue) {
        super(new InstructionInfo(lineNumber, label, index, instruction));
        this.className = className;
        this.staticFieldName = staticFieldName;
        this.fieldStaticValue = fieldStaticValue;
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    /**
     * className and staticFieldName are printed as given, so a null for either shows as the text
     * null rather than failing.
     */
    @Override
    public String toString() {

        return "GetStaticFinalFieldInstruction{" +
                ", className=" + this.className +
                ", staticFieldName=" + this.staticFieldName +
                ", fieldStaticValue=" + this.fieldStaticValue +
                ", super='" + super.toString() + '\'' +
                '}';
    }

}
