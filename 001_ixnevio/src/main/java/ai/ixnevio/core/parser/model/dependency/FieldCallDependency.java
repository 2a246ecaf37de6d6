/*
 * A call dependency on an object reached through a field. It adds the field name and whether the
 * field is internal to what ObjectCallDependency holds, and it can be built with a Lombok builder
 * over all seven constructor arguments.
 */
package ai.ixnevio.core.parser.model.dependency;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.TryCatchBlock;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

/**
 * callSuper = true means equals and hashCode cover fieldName and internalField on top of the
 * superclass comparison.
 */
@EqualsAndHashCode(callSuper = true)
@JsonPropertyOrder({"type", "fingerprint", "valueOfObjectBeingCalled", "method", "nestedInLoop", "nestedInRecursion", "nestedInTryBlock"})
@Getter
@FieldDefaults(level = AccessLevel.PRIVATE)
public class FieldCallDependency extends ObjectCallDependency {
    final String fieldName;
    final boolean internalField;

    // The generated builder leaves any unset booleans false and any unset references null before
    // passing them to this constructor.
    @Builder
    public FieldCallDependency(String fieldName, boolean internalField, Value valueOfObjectBeingCalled,
                               MethodCallInfo method, Value valueExpectedToBeReturned, boolean nestedInLoop,
                               List<TryCatchBlock> tryCatchBlocksSurrounding) {
        super(valueOfObjectBeingCalled, method, valueExpectedToBeReturned, nestedInLoop, tryCatchBlocksSurrounding);
        this.fieldName = fieldName;
        this.internalField = internalField;
    }

    // Returns the simple class name, "FieldCallDependency".
    @Override
    public String getType() {
        return FieldCallDependency.class.getSimpleName();
    }
}
