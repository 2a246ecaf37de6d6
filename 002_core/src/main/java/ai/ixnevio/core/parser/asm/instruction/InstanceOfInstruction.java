/*
 * Models a type test of one value against a class name, producing a result value. Only the tested
 * value is an input for timing. The fingerprint is the text form listing the value, class name,
 * result and base data.
 */
package ai.ixnevio.core.parser.asm.instruction;

import java.util.List;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;

public class InstanceOfInstruction extends Instruction {

    private final StackValue value;
    private final String className;
    private final StackValue resultValue;

    public InstanceOfInstruction(InstructionData data, StackValue value, String className, StackValue resultValue) {
        super(data);
        this.value = value;
        this.className = className;
        this.resultValue = resultValue;
    }

    @Override
    public List<StackValue> getInputValues() {
        // The result value is excluded so timing depends only on the tested value. That value must
        // be non-null for List.of.
        return List.of(value);
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        return "InstanceOfInstruction{" +
                "value=" + value +
                ", className=" + className +
                ", resultValue=" + resultValue +
                ", super='" + super.toString() + "'}";
    }

    public StackValue getValue() {
        return value;
    }

    public String getClassName() {
        return className;
    }

    public StackValue getResultValue() {
        return resultValue;
    }
}
