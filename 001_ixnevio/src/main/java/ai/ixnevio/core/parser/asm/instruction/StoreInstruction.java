/*
 * Records a store into a local variable: the target variable and the stack value being stored.
 * Only the stored value counts as evaluated, because the variable is the destination rather than
 * an operand.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.VariableStackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;

import java.util.List;

import lombok.Getter;

@Getter
public class StoreInstruction extends Instruction {

    private final VariableStackValue variable;
    private final StackValue evaluated;

    public StoreInstruction(int lineNumber, String label, int index, String instruction, VariableStackValue variable, StackValue evaluated) {
        super(new InstructionInfo(
                lineNumber,
                label,
                index,
                instruction
        ));
        this.variable = variable;
        this.evaluated = evaluated;
    }

    @Override
    public List<StackValue> getListStackValueEvaluated() {
        return List.of(evaluated);
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    /**
     * The text, and therefore the fingerprint, names the variable's class type and generic type
     * but not the stored value. Stores of different values into same-typed variables with the same
     * base text print alike.
     */
    @Override
    public String toString() {
        return "StoreInstruction{" +
                ", type='" + getVariable().getClassType() +
                "', genericType='" + getVariable().getGenericType() +
                "', super='" + super.toString() +
                "'}";
    }
}
