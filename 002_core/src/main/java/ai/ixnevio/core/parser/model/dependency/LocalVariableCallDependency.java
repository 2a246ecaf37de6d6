/*
 * Records a method call made on a local variable, adding the variable name to the receiver value,
 * call info and expected return value held by ObjectCallDependency. The fingerprint uses only the
 * receiver value, the method and the return value. Equality and hash code also compare the
 * variable name.
 */
package ai.ixnevio.core.parser.model.dependency;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.TryCatchBlock;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@JsonPropertyOrder({"type", "fingerprint", "variableName", "valueOfObjectBeingCalled", "method", "nestedInLoop",
        "nestedInRecursion", "nestedInTryBlock"})
public class LocalVariableCallDependency extends ObjectCallDependency {
    private final String variableName;

    public LocalVariableCallDependency(String variableName,
                                       Value valueOfObjectBeingCalled, MethodCallInfo info,
                                       Value valueExpectedToBeReturned, Boolean nestedInLoop,
                                       List<TryCatchBlock> tryCatchBlocks) {
        // nestedInLoop is a boxed Boolean passed on as a primitive, so a null argument throws on
        // unboxing.
        super(valueOfObjectBeingCalled, info, valueExpectedToBeReturned, nestedInLoop, tryCatchBlocks);
        this.variableName = variableName;
    }

    @Override
    public String getType() {
        return LocalVariableCallDependency.class.getSimpleName();
    }

    public String getVariableName() {
        return variableName;
    }

    @Override
    public String buildFingerprint() {
        // For receiver fingerprint "o", method "m" and return "r", the result is "o.m: r". The
        // variable name is left out, so two calls that differ only in variable name share a
        // fingerprint but are not equal.
        var dependencyDescription = "%s.%s: %s";
        return dependencyDescription.formatted(getValueOfObjectBeingCalled().buildFingerprint(),
                getMethod().buildFingerprint(),
                getValueExpectedToBeReturned().buildFingerprint());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LocalVariableCallDependency that = (LocalVariableCallDependency) o;
        // Adds the variable name to the parent's comparison, which already covers the receiver
        // value.
        return new EqualsBuilder().appendSuper(super.equals(o)).append(variableName, that.variableName).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).appendSuper(super.hashCode()).append(variableName).toHashCode();
    }
}
