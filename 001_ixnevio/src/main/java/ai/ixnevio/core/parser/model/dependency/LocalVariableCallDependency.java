/*
 * Models a method call made on a local variable, adding the variable's name to the receiver value,
 * method and expected return held by ObjectCallDependency. The name takes part in equality,
 * hashing and the serialized property order, so two calls on different variables with otherwise
 * equal values stay distinct.
 */
package ai.ixnevio.core.parser.model.dependency;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.TryCatchBlock;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Getter
@JsonPropertyOrder({"type","fingerprint", "variableName", "valueOfObjectBeingCalled", "method", "nestedInLoop", "nestedInRecursion", "nestedInTryBlock"})
public class LocalVariableCallDependency extends ObjectCallDependency {
    private final String variableName;

    // nestedInLoop is a boxed Boolean passed on to a primitive parameter, so a null here throws a
    // NullPointerException on unboxing.
    public LocalVariableCallDependency(
            String variableName,
            Value valueOfObjectBeingCalled,
            MethodCallInfo method,
            Value valueExpectedToBeReturned,
            Boolean nestedInLoop,
            List<TryCatchBlock> tryCatchBlocksSurrounding) {

        super(valueOfObjectBeingCalled, method, valueExpectedToBeReturned, nestedInLoop, tryCatchBlocksSurrounding);
        this.variableName = variableName;
    }

    @Override
    public String getType() {
        return LocalVariableCallDependency.class.getSimpleName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocalVariableCallDependency that = (LocalVariableCallDependency) o;
        // Adds the variable name to the inherited comparison.
        return new EqualsBuilder().appendSuper(super.equals(o)).append(variableName, that.variableName).isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the variable name on top of the superclass hash, matching equals.
        return new HashCodeBuilder(17, 37).appendSuper(super.hashCode()).append(variableName).toHashCode();
    }
}
