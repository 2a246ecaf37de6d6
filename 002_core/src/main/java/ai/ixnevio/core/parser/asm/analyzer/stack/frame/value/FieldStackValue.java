/*
 * Represents a field read pushed on the operand stack. On top of the variable data (type, class
 * and generic names, reference), it records the owning class, how the owner is referenced, the
 * StackValue of the owner object, a method name, the field's annotations and a mutable map of
 * field values. Getters, equals and hashCode are written out by hand and cover all of these, while
 * Lombok's @Data on the class adds the remaining accessors such as getFieldValues. Equality first
 * defers to the VariableStackValue and StackValue chain, so the base rules on null types and null
 * references apply before any field here is compared.
 */
package ai.ixnevio.core.parser.asm.analyzer.stack.frame.value;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.analyzer.annotation.AnnotationInformation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.objectweb.asm.Type;

@Data
public class FieldStackValue extends VariableStackValue {
    private final String owner;
    /**
     * Filled from the constructor's instance argument; the literal "this" marks access through the
     * current object (see isOwnerThis).
     */
    private final String ownerReference;
    private final boolean internal;
    /**
     * The StackValue of the object the field was read from; it takes part in equals and hashCode,
     * so those recurse through the owner chain.
     */
    private final StackValue ownerValue;
    private final String methodName;
    private final List<AnnotationInformation> annotations;
    /**
     * Starts as an empty HashMap and can be replaced through setFieldValues. Because it feeds
     * equals and hashCode, changing its contents changes the hash, so an instance should not be
     * altered while it is held as a key in a hash-based collection.
     */
    private Map<String, Value> fieldValues = new HashMap<>();

    public FieldStackValue(String owner, Type type, String classType, String genericType, String reference,
                           String instance, boolean internal, StackValue ownerValue, String methodName, List<AnnotationInformation> annotations) {
        super(type, classType, genericType, reference);
        this.owner = owner;
        this.ownerReference = instance;
        this.internal = internal;
        this.ownerValue = ownerValue;
        this.methodName = methodName;
        this.annotations = annotations;
    }

    public String toString() {
        return "FieldStackValue{" + "owner='" + this.owner + '\'' + ", ownerReference='" + this.ownerReference + '\'' + ", isInternal='" + this.internal + '\'' + ", super='" + super.toString() + '\'' + '}';
    }

    /**
     * A case-sensitive match on the literal "this"; a null ownerReference gives false.
     */
    public boolean isOwnerThis() {
        return "this".equals(this.ownerReference);
    }

    public String getOwner() {
        return this.owner;
    }

    public String getOwnerReference() {
        return this.ownerReference;
    }

    public boolean isInternal() {
        return this.internal;
    }

    public StackValue getOwnerValue() {
        return this.ownerValue;
    }

    public String getMethodName() {
        return this.methodName;
    }

    public List<AnnotationInformation> getAnnotations() {
        return this.annotations;
    }

    /**
     * Compares in this order: canEqual, the superclass equality, the internal flag, then owner,
     * ownerReference, ownerValue, methodName, annotations and fieldValues, with null equal only to
     * null. Through StackValue.equals, a typed instance with a null reference never equals another
     * object, even one with identical fields.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof FieldStackValue)) {
            return false;
        } else {
            FieldStackValue other = (FieldStackValue)o;
            if (!other.canEqual(this)) {
                return false;
            } else if (!super.equals(o)) {
                return false;
            } else if (this.isInternal() != other.isInternal()) {
                return false;
            } else {
                Object this$owner = this.getOwner();
                Object other$owner = other.getOwner();
                if (this$owner == null) {
                    if (other$owner != null) {
                        return false;
                    }
                } else if (!this$owner.equals(other$owner)) {
                    return false;
                }

                Object this$ownerReference = this.getOwnerReference();
                Object other$ownerReference = other.getOwnerReference();
                if (this$ownerReference == null) {
                    if (other$ownerReference != null) {
                        return false;
                    }
                } else if (!this$ownerReference.equals(other$ownerReference)) {
                    return false;
                }

                Object this$ownerValue = this.getOwnerValue();
                Object other$ownerValue = other.getOwnerValue();
                if (this$ownerValue == null) {
                    if (other$ownerValue != null) {
                        return false;
                    }
                } else if (!this$ownerValue.equals(other$ownerValue)) {
                    return false;
                }

                Object this$methodName = this.getMethodName();
                Object other$methodName = other.getMethodName();
                if (this$methodName == null) {
                    if (other$methodName != null) {
                        return false;
                    }
                } else if (!this$methodName.equals(other$methodName)) {
                    return false;
                }

                Object this$annotations = this.getAnnotations();
                Object other$annotations = other.getAnnotations();
                if (this$annotations == null) {
                    if (other$annotations != null) {
                        return false;
                    }
                } else if (!this$annotations.equals(other$annotations)) {
                    return false;
                }

                Object this$fieldValues = this.getFieldValues();
                Object other$fieldValues = other.getFieldValues();
                if (this$fieldValues == null) {
                    if (other$fieldValues != null) {
                        return false;
                    }
                } else if (!this$fieldValues.equals(other$fieldValues)) {
                    return false;
                }

                return true;
            }
        }
    }

    /**
     * Lets a subclass that overrides it refuse equality with a plain FieldStackValue, which keeps
     * equals symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof FieldStackValue;
    }

    /**
     * Folds each field into the superclass hash with multiplier 59, using 79 or 97 for the boolean
     * and 43 for a null field, in the same order that equals compares them.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = super.hashCode();
        result = result * 59 + (this.isInternal() ? 79 : 97);
        Object $owner = this.getOwner();
        result = result * 59 + ($owner == null ? 43 : $owner.hashCode());
        Object $ownerReference = this.getOwnerReference();
        result = result * 59 + ($ownerReference == null ? 43 : $ownerReference.hashCode());
        Object $ownerValue = this.getOwnerValue();
        result = result * 59 + ($ownerValue == null ? 43 : $ownerValue.hashCode());
        Object $methodName = this.getMethodName();
        result = result * 59 + ($methodName == null ? 43 : $methodName.hashCode());
        Object $annotations = this.getAnnotations();
        result = result * 59 + ($annotations == null ? 43 : $annotations.hashCode());
        Object $fieldValues = this.getFieldValues();
        result = result * 59 + ($fieldValues == null ? 43 : $fieldValues.hashCode());
        return result;
    }

    public void setFieldValues(Map<String, Value> fieldValues) {
        this.fieldValues = fieldValues;
    }
}
