/*
 * Extends CallDependency with the value a call is expected to return. That value is appended to
 * the values collected by the superclass and takes part in equality and hashing.
 */
package ai.ixnevio.core.parser.model.dependency;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.TryCatchBlock;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Getter
@FieldDefaults(level = AccessLevel.PRIVATE)
public abstract class ExternalCallDependency extends CallDependency {
    final Value valueExpectedToBeReturned;

    protected ExternalCallDependency(MethodCallInfo method, Value valueExpectedToBeReturned, boolean nestedInLoop,
                                     List<TryCatchBlock> tryCatchBlocksSurrounding) {
        super(method, nestedInLoop, tryCatchBlocksSurrounding);
        this.valueExpectedToBeReturned = valueExpectedToBeReturned;
    }

    /**
     * Copies the superclass values into a new list and then appends the expected return value. A
     * null expected value is skipped, so if super gives [a] and the expected value is null, the
     * result stays [a].
     */
    @Override
    @JsonIgnore
    public List<Value> getAllValues() {
        List<Value> allValues = new ArrayList<>(super.getAllValues());
        if (valueExpectedToBeReturned != null) {
            allValues.add(valueExpectedToBeReturned);
        }
        return allValues;
    }

    /**
     * getClass must match exactly, so instances of two different concrete subclasses are never
     * equal. The result also requires super.equals(o) to hold.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExternalCallDependency that = (ExternalCallDependency) o;

        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(valueExpectedToBeReturned, that.valueExpectedToBeReturned)
                .isEquals();
    }

    /**
     * The hash combines the superclass hash with valueExpectedToBeReturned, the same parts that
     * equals compares, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(valueExpectedToBeReturned)
                .toHashCode();
    }
}
