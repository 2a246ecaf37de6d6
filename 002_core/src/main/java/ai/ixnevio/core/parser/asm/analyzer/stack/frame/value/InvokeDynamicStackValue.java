/*
 * Stack value for the result of an invokedynamic instruction. It keeps that instruction and, once
 * a caller resolves it, the MethodCallInstruction it leads to. Variables that hold such a result
 * point at it through StackValue.invokeDynamicStackValue. asInvokeDynamic follows that link, so
 * callers can treat a bound variable and the raw value alike.
 */
package ai.ixnevio.core.parser.asm.analyzer.stack.frame.value;

import ai.ixnevio.core.parser.asm.instruction.InvokeDynamicInstruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;

import org.objectweb.asm.Type;

public class InvokeDynamicStackValue extends StackValue {
    private final InvokeDynamicInstruction invokeDynamicInstruction;
    /**
     * Not set by the constructor and null until setMethodCallInstruction is called; because it
     * feeds hashCode, the hash changes at that moment.
     */
    private MethodCallInstruction methodCallInstruction;

    public InvokeDynamicStackValue(Type type, InvokeDynamicInstruction invokeDynamicInstruction) {
        // The single-argument constructor derives classType from the type and leaves reference
        // null. StackValue.equals therefore returns false against any other object unless the type
        // is null or a reference is set later.
        super(type);
        this.invokeDynamicInstruction = invokeDynamicInstruction;
    }

    public boolean isInvokeDynamic() {
        return true;
    }

    public void setMethodCallInstruction(MethodCallInstruction methodCallInstruction) {
        this.methodCallInstruction = methodCallInstruction;
    }

    /**
     * A VariableStackValue (including a FieldStackValue) yields its bound value, which is null
     * when nothing is bound. Any other argument is cast directly, giving null for null and a
     * ClassCastException for a StackValue of another kind.
     */
    public static InvokeDynamicStackValue asInvokeDynamic(StackValue stackValue) {
        return stackValue instanceof VariableStackValue variableStackValue?
                variableStackValue.getInvokeDynamicStackValue(): (InvokeDynamicStackValue)stackValue;
    }

    public String toString() {
        return "InvokeDynamicStackValue{" + "invokeDynamicInstruction='" + this.invokeDynamicInstruction + '\'' + ", methodCallInstructionForInvokeDynamicInstruction='" + this.methodCallInstruction + '\'' + ", super='" + super.toString() + '\'' + '}';
    }

    public InvokeDynamicInstruction getInvokeDynamicInstruction() {
        return this.invokeDynamicInstruction;
    }

    public MethodCallInstruction getMethodCallInstruction() {
        return this.methodCallInstruction;
    }

    /**
     * Checks canEqual and the StackValue rules first, then compares both instructions, with null
     * equal only to null.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof InvokeDynamicStackValue)) {
            return false;
        } else {
            InvokeDynamicStackValue other = (InvokeDynamicStackValue)o;
            if (!other.canEqual(this)) {
                return false;
            } else if (!super.equals(o)) {
                return false;
            } else {
                Object this$invokeDynamicInstruction = this.getInvokeDynamicInstruction();
                Object other$invokeDynamicInstruction = other.getInvokeDynamicInstruction();
                if (this$invokeDynamicInstruction == null) {
                    if (other$invokeDynamicInstruction != null) {
                        return false;
                    }
                } else if (!this$invokeDynamicInstruction.equals(other$invokeDynamicInstruction)) {
                    return false;
                }

                Object this$methodCallInstruction = this.getMethodCallInstruction();
                Object other$methodCallInstruction = other.getMethodCallInstruction();
                if (this$methodCallInstruction == null) {
                    if (other$methodCallInstruction != null) {
                        return false;
                    }
                } else if (!this$methodCallInstruction.equals(other$methodCallInstruction)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(Object other) {
        return other instanceof InvokeDynamicStackValue;
    }

    /**
     * Combines the superclass hash with both instructions, using multiplier 59 and 43 for null.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = super.hashCode();
        Object $invokeDynamicInstruction = this.getInvokeDynamicInstruction();
        result = result * 59 + ($invokeDynamicInstruction == null ? 43 : $invokeDynamicInstruction.hashCode());
        Object $methodCallInstruction = this.getMethodCallInstruction();
        result = result * 59 + ($methodCallInstruction == null ? 43 : $methodCallInstruction.hashCode());
        return result;
    }
}
