/*
 * Base operand-stack value for the analyzer, extending ASM's BasicValue with a class name, a
 * generic type name, a reference name, an optional computed Value, a timestamp and an optional
 * link to an invokedynamic result. The Value can only be replaced through updateValue, which also
 * stamps the time with System.nanoTime. A timestamp of 0 therefore means the value was never
 * updated or refreshed.
 */
package ai.ixnevio.core.parser.asm.analyzer.stack.frame.value;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.util.TypeNameUtil;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.analysis.BasicValue;

@Getter
@Setter
public class StackValue extends BasicValue {

    private String classType;
    private String genericType;
    private String reference;
    @Setter(AccessLevel.NONE)
    private Value value;
    @Setter
    private Long timestamp = 0L;
    private InvokeDynamicStackValue invokeDynamicStackValue;

    public StackValue(Type type) {
        this(type, type == null? null: TypeNameUtil.toClassName(type), null,null);
    }

    public StackValue(final Type type, String classType, String genericType, String reference) {
        super(type);
        this.classType = classType;
        this.genericType = genericType;
        this.reference = reference;
    }

    public StackValue(final Type type, String classType, String genericType, String reference,
                      Value value) {
        this(type, classType, genericType, reference);
        this.value = value;
    }

    public boolean isInvokeDynamic() {
        return false;
    }

    public void updateValue(Value v) {
        this.value = v;
        this.timestamp = System.nanoTime();
    }

    public void refreshTimestamp() {
        this.timestamp = System.nanoTime();
    }

    public String toString() {
        return "StackValue{" + "classType='" + this.classType + '\'' + ", genericType='" + this.genericType + '\'' + ", reference='" + this.reference + '\'' + '}';
    }

    /**
     * An untyped value equals any untyped StackValue of any class. Otherwise a null reference
     * makes it unequal to everything but itself, and typed values with references must share the
     * exact class, ASM type, classType, genericType and reference. The Value, timestamp and
     * invokedynamic link are ignored.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (null == this.getType() && o instanceof StackValue) {
            return null == ((StackValue)o).getType();
        } else if (reference == null) {
            return false;
        } else if (o != null && this.getClass() == o.getClass()) {
            StackValue that = (StackValue)o;
            return (new EqualsBuilder()).appendSuper(super.equals(o)).append(this.classType, that.classType).append(this.genericType, that.genericType).append(this.reference, that.reference).isEquals();
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Built from the ASM type hash and the three names, matching the fields that equals
        // compares for typed values.
        return (new HashCodeBuilder(17, 37)).appendSuper(super.hashCode()).append(this.classType).append(this.genericType).append(this.reference).toHashCode();
    }

    public void setInvokeDynamicStackValue(InvokeDynamicStackValue invokeDynamicStackValue) {
        this.invokeDynamicStackValue = invokeDynamicStackValue;
    }
}
