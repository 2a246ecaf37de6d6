/*
 * Captures a checkcast step as two values: the one popped before the cast and the one pushed after
 * it. Only the original value is reported as evaluated; the checked value is output. The
 * fingerprint is the toString text, which prints both values and the superclass text.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;

import java.util.List;

import lombok.Getter;

/**
 *         examples:
 *         GenericClass<Object> cg4 = (GenericClass<Object>) value;
 *         checkcast    GenericsTestsMain$GenericClass
 */
public class CheckCastInstruction extends Instruction {
    @Getter
    private final StackValue originalStackValue;
    @Getter
    private final StackValue checkedStackValue;

    public CheckCastInstruction(InstructionInfo instructionInfo, StackValue originalStackValue, StackValue checkedStackValue) {
        super(instructionInfo);
        this.originalStackValue = originalStackValue;
        this.checkedStackValue = checkedStackValue;
    }

    /**
     * Returns the single pre-cast value. List.of throws NullPointerException if that value is
     * null.
     */
    @Override
    public List<StackValue> getListStackValueEvaluated() {
        return List.of(this.originalStackValue);
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        return "CheckCastInstruction{" +
                "originalStackValue=" + originalStackValue +
                ", checkedStackValue=" + checkedStackValue +
                ", super='" + super.toString() + '\'' +
                '}';
    }
}
