/*
 * Stack value standing for the result of an invokedynamic instruction, which it keeps for good,
 * plus a method call instruction attached later through its setter. It always reports itself as an
 * invokedynamic value. A static helper reaches such a value either directly or through the link a
 * variable stack value holds.
 */
package ai.ixnevio.core.parser.asm.analyzer.stack.frame.value;

import ai.ixnevio.core.parser.asm.instruction.InvokeDynamicInstruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.objectweb.asm.Type;

@Data
@EqualsAndHashCode(callSuper = true)
public class InvokeDynamicStackValue extends StackValue {
    private final InvokeDynamicInstruction invokeDynamicInstruction;
    /**
     * Stays null until the setter is called.
     */
    private MethodCallInstruction methodCallInstructionForInvokeDynamicInstruction;

    public InvokeDynamicStackValue(Type asmType, InvokeDynamicInstruction invokeDynamicInstruction) {
        super(asmType);
        this.invokeDynamicInstruction = invokeDynamicInstruction;
    }

    @Override
    public boolean isInvokeDynamicStackValue() {
        return true;
    }

    public void setMethodCallInstructionForInvokeDynamicInstruction(MethodCallInstruction methodCallInstructionForInvokeDynamicInstruction) {
        this.methodCallInstructionForInvokeDynamicInstruction = methodCallInstructionForInvokeDynamicInstruction;
    }

    /**
     * The argument must be a VariableStackValue, whose linked value is returned and may be null,
     * or an InvokeDynamicStackValue, returned as is. Any other StackValue makes the cast throw
     * ClassCastException, and a null argument returns null.
     */
    public static InvokeDynamicStackValue getInvokeDynamicStackValue(StackValue stackValue) {
        if (stackValue instanceof VariableStackValue) {
            return ((VariableStackValue) stackValue).getInvokeDynamicStackValue();
        } else {
            return (InvokeDynamicStackValue) stackValue;
        }
    }

    @Override
    public String toString() {
        return "InvokeDynamicStackValue{" +
                "invokeDynamicInstruction='" + invokeDynamicInstruction + '\'' +
                ", methodCallInstructionForInvokeDynamicInstruction='" + methodCallInstructionForInvokeDynamicInstruction + '\'' +
                ", super='" + super.toString() + '\'' +
                '}';
    }
}
