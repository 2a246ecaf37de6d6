/*
 * Links a value to the value a conversion produces from it. The source value is the only input,
 * and the fingerprint is the text form holding both values plus the base data.
 */
package ai.ixnevio.core.parser.asm.instruction;

import java.util.List;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;

public class ConversionInstruction extends Instruction {

    private final StackValue value;
    private final StackValue resultValue;

    public ConversionInstruction(InstructionData data, StackValue value, StackValue resultValue) {
        super(data);
        this.value = value;
        this.resultValue = resultValue;
    }

    @Override
    public List<StackValue> getInputValues() {
        // The result value is left out, so timing depends only on the source value. That value
        // must be non-null for List.of.
        return List.of(value);
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        return "ConversionInstruction{" +
                "value=" + value +
                ", resultValue=" + resultValue +
                ", super='" + super.toString() + "'}";
    }

    public StackValue getValue() {
        return value;
    }

    public StackValue getResultValue() {
        return resultValue;
    }
}
