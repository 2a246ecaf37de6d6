/*
 * Stack value for a variable that may hold a link to an invokedynamic value; it counts as one
 * exactly when that link is set.
 */
package ai.ixnevio.core.parser.asm.analyzer.stack.frame.value;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.objectweb.asm.Type;

@Data
@EqualsAndHashCode(callSuper = true)
public class VariableStackValue extends StackValue {
    public VariableStackValue(Type asmType, String classType, String genericType, String reference) {
        super(asmType, classType, genericType, reference);
    }

    /**
     * Only an InvokeDynamicStackValue is stored, through the Lombok setter the cast selects. Any
     * other argument, or null, leaves the current link unchanged.
     */
    public void setInvokeDynamicStackValue(StackValue stackValue) {
        if (stackValue instanceof InvokeDynamicStackValue) {
            setInvokeDynamicStackValue((InvokeDynamicStackValue) stackValue);
        }
    }

    @Override
    public boolean isInvokeDynamicStackValue() {
        return getInvokeDynamicStackValue() != null;
    }

    /**
     * Keeps type, class type, generic type, reference and the link, but not the real value or its
     * timestamp.
     */
    public VariableStackValue copy() {
        VariableStackValue variableStackValue = new VariableStackValue(getType(), getClassType(), getGenericType(), getReference());
        variableStackValue.setInvokeDynamicStackValue(getInvokeDynamicStackValue());
        return variableStackValue;
    }

    @Override
    public String toString() {
        return "VariableStackValue{" +
                "invokeDynamicStackValue='" + getInvokeDynamicStackValue() + '\'' +
                ", super='" + super.toString() + '\'' +
                '}';
    }
}
