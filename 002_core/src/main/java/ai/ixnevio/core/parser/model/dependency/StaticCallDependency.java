/*
 * Records a call to a static method by class name, together with the call info, the expected
 * return value and a CallStateFlags value. The fingerprint joins the class name, the method
 * fingerprint and the return value's fingerprint. Equality and hash code add both the class name
 * and the flags to the parent's fields. The JSON property order lists the class and flags ahead of
 * the method.
 */
package ai.ixnevio.core.parser.model.dependency;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.TryCatchBlock;
import ai.ixnevio.core.smt.z3.expression.CallStateFlags;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@JsonPropertyOrder({"type", "fingerprint", "classBeingCalled", "createExpressionForStaticCallResult", "method",
        "exceptions", "valueExpectedToBeReturned", "nestedInLoop", "nestedInRecursion", "nestedInTryBlock"})
public class StaticCallDependency extends ExternalCallDependency {
    private final String classBeingCalled;
    // Carried along and compared in equals, but left out of both the fingerprint and toString.
    private final CallStateFlags createExpressionForStaticCallResult;

    public StaticCallDependency(String classBeingCalled, MethodCallInfo info,
                                CallStateFlags createExpressionForStaticCallResult,
                                Value valueExpectedToBeReturned, boolean nestedInLoop,
                                List<TryCatchBlock> tryCatchBlocks) {
        super(info, valueExpectedToBeReturned, nestedInLoop, tryCatchBlocks);
        this.classBeingCalled = classBeingCalled;
        this.createExpressionForStaticCallResult = createExpressionForStaticCallResult;
    }

    @Override
    public String getType() {
        return StaticCallDependency.class.getSimpleName();
    }

    @Override
    public String buildFingerprint() {
        // For class "C", method fingerprint "m" and return "r", the result is "C.m: r". Two calls
        // that differ only in their flags therefore share a fingerprint while still being unequal.
        return "%s.%s: %s".formatted(classBeingCalled, getMethod().buildFingerprint(),
                getValueExpectedToBeReturned().buildFingerprint());
    }

    @Override
    public String toString() {
        // Shows only the class name, so instances that differ in method or return value can print
        // the same text.
        return "StaticCallDependency{" + "classBeingCalled='" + classBeingCalled + '\'' + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)  {
            return true;
        }

        if (o == null || getClass() != o.getClass())  {
            return false;
        }

        StaticCallDependency that = (StaticCallDependency) o;
        // Exact class match is checked above, then the parent's fields, the class name and the
        // flags must all match.
        return new EqualsBuilder().appendSuper(super.equals(o))
                .append(classBeingCalled, that.classBeingCalled)
                .append(createExpressionForStaticCallResult, that.createExpressionForStaticCallResult)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).appendSuper(super.hashCode())
                .append(classBeingCalled)
                .append(createExpressionForStaticCallResult)
                .toHashCode();
    }

    public String getClassBeingCalled() {
        return classBeingCalled;
    }

    public CallStateFlags getCreateExpressionForStaticCallResult() {
        return createExpressionForStaticCallResult;
    }
}
