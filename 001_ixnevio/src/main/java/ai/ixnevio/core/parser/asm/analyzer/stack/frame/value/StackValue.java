/*
 * Extends ASM's BasicValue with a class type name, a generic type, a reference string, an optional
 * known real value and an optional link to an invokedynamic value. Setting the real value through
 * its setter stamps realValueUpdated with System.nanoTime, so callers can tell which of two values
 * changed later. Equality and hashing use only the ASM type and the three strings, never the real
 * value.
 */
package ai.ixnevio.core.parser.asm.analyzer.stack.frame.value;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.util.AsmClassUtil;

import lombok.Data;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.analysis.BasicValue;

@Data
public class StackValue extends BasicValue {
    private String classType;
    private String genericType;
    private String reference;
    private Value realValue;
    /**
     * Zero means never stamped. The constructor that takes a real value assigns the field directly
     * and leaves it at zero.
     */
    private Long realValueUpdated = 0L;
    private InvokeDynamicStackValue invokeDynamicStackValue;

    public StackValue(Type asmType) {
        // A null ASM type gives a null class type; otherwise AsmClassUtil derives the class name.
        this(asmType, asmType == null ? null : AsmClassUtil.getClassName(asmType), null, null);
    }

    public StackValue(Type asmType, String classType, String genericType, String reference) {
        super(asmType);
        this.classType = classType;
        this.genericType = genericType;
        this.reference = reference;
    }

    public StackValue(Type asmType, String classType, String genericType, String reference, Value realValue) {
        this(asmType, classType, genericType, reference);
        this.realValue = realValue;
    }

    public boolean isInvokeDynamicStackValue() {
        return false;
    }

    public void setRealValue(Value realValue) {
        this.realValue = realValue;
        this.realValueUpdated = System.nanoTime();
    }

    public void updateRealValueUpdated() {
        this.realValueUpdated = System.nanoTime();
    }

    @Override
    public String toString() {
        return "StackValue{" +
                "classType='" + classType + '\'' +
                ", genericType='" + genericType + '\'' +
                ", reference='" + reference + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) { // values without a type are only equal to other values without a type
        if (this == o) {
            return true;
        } else if (getType() == null && o instanceof StackValue otherStackValue) {
            return otherStackValue.getType() == null;
        }
        // Past the identity check, a typed value without a reference equals nothing else. So two
        // ICONST_1 values from StackValueConstantFactory, with equal type and class name, still
        // compare unequal.
        if (reference == null) {
            return false;
        }
        // Requires identical runtime classes, so a VariableStackValue never matches a plain typed
        // StackValue here.
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }

        StackValue that = (StackValue) o;
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(classType, that.classType)
                .append(genericType, that.genericType)
                .append(reference, that.reference)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).appendSuper(super.hashCode())
                .append(classType).append(genericType).append(reference).toHashCode();
    }
}
