/*
 * Variable stack value that also records an owner name, the owner's reference string with its
 * stack value, an internal flag, a method name and annotation information, all fixed at
 * construction. Only the map of saved values can be replaced after creation, and Lombok equality
 * compares every field here plus the parent's equality.
 */
package ai.ixnevio.core.parser.asm.analyzer.stack.frame.value;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.analyzer.annotation.AnnotationInformation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.objectweb.asm.Type;

@Data
@EqualsAndHashCode(callSuper = true)
public class FieldStackValue extends VariableStackValue {
    private final String owner;
    private final String ownerReference;
    private final boolean isInternal;
    private final StackValue ownerReferenceStackValue;
    private final String methodName;
    private final List<AnnotationInformation> annotations;
    /**
     * Starts empty for each instance; Lombok also generates a setter, so the map can be swapped as
     * well as filled.
     */
    private Map<String, Value> fieldsSaved = new HashMap<>();

    public FieldStackValue(String owner, Type asmType, String classType, String genericType, String reference, String ownerReference, boolean isInternal, StackValue ownerReferenceStackValue, String methodName, List<AnnotationInformation> annotations) {
        super(asmType, classType, genericType, reference);
        this.owner = owner;
        this.ownerReference = ownerReference;
        this.isInternal = isInternal;
        this.ownerReferenceStackValue = ownerReferenceStackValue;
        this.methodName = methodName;
        this.annotations = annotations;
    }

    /**
     * Leaves out the method name, annotations, owner stack value and saved values.
     */
    @Override
    public String toString() {
        return "FieldStackValue{" +
                "owner='" + owner + '\'' +
                ", ownerReference='" + ownerReference + '\'' +
                ", isInternal='" + isInternal + '\'' +
                ", super='" + super.toString() + '\'' +
                '}';
    }

    /**
     * True only for the exact string "this"; a null owner reference gives false.
     */
    public boolean isOwnerReferenceThis() {
        return "this".equals(ownerReference);
    }
}
