/*
 * Records a string concatenation built from a recipe string, the list of stack values fed into it,
 * and the stack value holding the resulting string.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;

import java.util.List;

import lombok.Getter;

@Getter
public class StringConcatenationInstruction extends Instruction {

    private final String recipe;
    private final List<StackValue> parameters;
    private final StackValue resultValue;

    public StringConcatenationInstruction(InstructionInfo instructionInfo, String recipe, List<StackValue> parameters, StackValue resultValue) {
        super(instructionInfo);
        this.parameters = parameters;
        this.recipe = recipe;
        this.resultValue = resultValue;
    }


    /**
     * Returns the stored parameter list itself, not a copy. Any change a caller makes shows up in
     * this instruction and in its toString-based fingerprint.
     */
    @Override
    public List<StackValue> getListStackValueEvaluated() {
        return parameters;
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        return "StringConcatenationInstruction{" +
                "recipe=" + recipe +
                ", resultValue=" + resultValue +
                ", parameters='" + parameters.toString() +
                "', super='" + super.toString() +
                "'}";
    }
}
