/*
 * Records a read of a field on an external object. It holds the field name, the value of the
 * instance, and the value the field read returned, on top of the loop, recursion and try-block
 * context kept by Dependency. Equality and hashing combine these three fields with the superclass
 * state. toString shows only the three.
 */
package ai.ixnevio.core.parser.model.dependency;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.TryCatchBlock;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

/**
 * Jackson writes the properties listed here first, in this order, and any other properties after
 * them.
 */
@JsonPropertyOrder({"type", "fingerprint", "fieldName", "valueOfInstanceVariable", "valueOfMemberVariableReturned",
        "nestedInLoop", "nestedInRecursion", "nestedInTryBlock"})
@Getter
@FieldDefaults(level = AccessLevel.PRIVATE)
public class ExternalMemberVariableAccessDependency extends Dependency {
    final String fieldName;
    final Value valueOfInstanceVariable;
    final Value valueOfMemberVariableReturned;

    public ExternalMemberVariableAccessDependency(boolean nestedInLoop, List<TryCatchBlock> tryCatchBlocksSurrounding,
                                                  String fieldName, Value valueOfInstanceVariable,
                                                  Value valueOfMemberVariableReturned) {
        super(nestedInLoop, tryCatchBlocksSurrounding);
        this.fieldName = fieldName;
        this.valueOfInstanceVariable = valueOfInstanceVariable;
        this.valueOfMemberVariableReturned = valueOfMemberVariableReturned;
    }

    // The instanceof check lets a subclass instance compare equal. super.equals must also hold, so
    // loop, recursion and try-block state must match too.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ExternalMemberVariableAccessDependency that)) return false;
        if (!super.equals(o)) return false;

        return Objects.equals(fieldName, that.fieldName)
                && Objects.equals(valueOfInstanceVariable, that.valueOfInstanceVariable)
                && Objects.equals(valueOfMemberVariableReturned, that.valueOfMemberVariableReturned);
    }

    // Only the three own fields appear here, not the loop, recursion or try-block state inherited
    // from Dependency.
    @Override
    public String toString() {
        return "ExternalMemberVariableAccessDependency{fieldName='" + fieldName + "', valueOfInstanceVariable="
                + valueOfInstanceVariable + ", valueOfMemberVariableReturned=" + valueOfMemberVariableReturned + "}";
    }

    // Mixes the superclass hash with the same three fields that equals compares.
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), fieldName, valueOfInstanceVariable, valueOfMemberVariableReturned);
    }

    // Returns the simple class name, "ExternalMemberVariableAccessDependency".
    @Override
    public String getType() {
        return ExternalMemberVariableAccessDependency.class.getSimpleName();
    }

    // Dependency returns a new empty list, so the result always has exactly two elements: the
    // instance value, then the returned value. Both are added even when null, unlike in
    // ExternalCallDependency.
    @Override
    @JsonIgnore
    public List<Value> getAllValues() {
        List<Value> allValues = super.getAllValues();
        allValues.add(valueOfInstanceVariable);
        allValues.add(valueOfMemberVariableReturned);
        return allValues;
    }
}
