/*
 * Models a call to a static method, naming the class called instead of holding a receiver value.
 * It also carries a CreateExpressionForStaticCallResult, which together with the class name
 * decides equality and hashing on top of ExternalCallDependency's state. Values come only from the
 * inherited getAllValues, since none are added here, and Lombok getters expose both fields to
 * Jackson in the listed order.
 */
package ai.ixnevio.core.parser.model.dependency;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.TryCatchBlock;
import ai.ixnevio.core.smt.z3.expression.CreateExpressionForStaticCallResult;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Getter
@JsonPropertyOrder({"type","fingerprint", "classBeingCalled", "createExpressionForStaticCallResult", "method", "exceptions", "valueExpectedToBeReturned", "nestedInLoop", "nestedInRecursion", "nestedInTryBlock"})
public class StaticCallDependency extends ExternalCallDependency {
    // Class of the static method, stored as a plain string; toString prints only this field.
    private final String classBeingCalled;
    private final CreateExpressionForStaticCallResult createExpressionForStaticCallResult;

    public StaticCallDependency(
            final String classBeingCalled,
            final MethodCallInfo methodCallInfo,
            final CreateExpressionForStaticCallResult createExpressionForStaticCallResult,
            final Value valueExpectedToBeReturned,
            final boolean nestedInLoop,
            final List<TryCatchBlock> tryCatchBlocksSurrounding
    ) {
        // No receiver is passed up, because a static call has none.
        super(methodCallInfo, valueExpectedToBeReturned, nestedInLoop, tryCatchBlocksSurrounding);
        this.classBeingCalled = classBeingCalled;
        this.createExpressionForStaticCallResult = createExpressionForStaticCallResult;
    }

    @Override
    public String getType() {
        return StaticCallDependency.class.getSimpleName();
    }

    @Override
    public String toString() {
        return "StaticCallDependency{" +
                "classBeingCalled='" + classBeingCalled + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StaticCallDependency that = (StaticCallDependency) o;
        // Two static calls match only if the class name and the expression result are equal as
        // well as the inherited state.
        return new EqualsBuilder().appendSuper(super.equals(o)).append(classBeingCalled, that.classBeingCalled).append(createExpressionForStaticCallResult, that.createExpressionForStaticCallResult).isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, on top of the superclass hash.
        return new HashCodeBuilder(17, 37).appendSuper(super.hashCode()).append(classBeingCalled).append(createExpressionForStaticCallResult).toHashCode();
    }

}
