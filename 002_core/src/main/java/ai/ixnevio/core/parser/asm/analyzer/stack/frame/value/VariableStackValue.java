/*
 * Stack value standing for a variable, which may be bound to the InvokeDynamicStackValue it was
 * assigned from.
 */
package ai.ixnevio.core.parser.asm.analyzer.stack.frame.value;

import org.objectweb.asm.Type;

public class VariableStackValue extends StackValue {


    public VariableStackValue(Type type, String classType, String genericType, String reference ) {
        super(type, classType, genericType, reference);
    }

    /**
     * Binds only when given an InvokeDynamicStackValue; any other argument leaves an earlier
     * binding in place rather than clearing it.
     */
    public void bindInvokeDynamic(StackValue stackValue) {
        if (stackValue instanceof InvokeDynamicStackValue invokeDynamicStackValue) {
            setInvokeDynamicStackValue(invokeDynamicStackValue);
        }
    }

    @Override
    public boolean isInvokeDynamic() {
        return getInvokeDynamicStackValue() != null;
    }

    /**
     * The copy is always a plain VariableStackValue sharing the same bound invokedynamic object.
     * The Value and timestamp are not carried over, and a FieldStackValue loses its owner data.
     */
    public VariableStackValue copy() {
        VariableStackValue variableStackValue = new VariableStackValue(getType(), getClassType(), getGenericType(), getReference());
        variableStackValue.setInvokeDynamicStackValue(getInvokeDynamicStackValue());
        return variableStackValue;
    }

    public String toString() {
        return "VariableStackValue{" +
                "invokeDynamicStackValue='" + getInvokeDynamicStackValue() + '\'' +
                ", super='" + super.toString() + '\'' +
                '}';
    }

    /**
     * After canEqual, delegates to StackValue.equals, which adds the exact-class check; the
     * invokedynamic binding is not compared.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof VariableStackValue)) {
            return false;
        } else {
            VariableStackValue other = (VariableStackValue)o;
            if (!other.canEqual(this)) {
                return false;
            } else {
                return super.equals(o);
            }
        }
    }

    protected boolean canEqual(Object other) {
        return other instanceof VariableStackValue;
    }

    public int hashCode() {
        int result = super.hashCode();
        return result;
    }
}
