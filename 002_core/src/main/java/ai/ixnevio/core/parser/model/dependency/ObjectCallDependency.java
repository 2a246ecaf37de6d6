/*
 * Abstract base for external calls made on an object, storing the value of the receiver next to
 * what ExternalCallDependency keeps. The receiver joins the values returned by getAllValues and is
 * compared in equals and hashCode. Its type is available through a helper that Jackson does not
 * serialize.
 */
package ai.ixnevio.core.parser.model.dependency;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.TryCatchBlock;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public abstract class ObjectCallDependency extends ExternalCallDependency {
    private final Value valueOfObjectBeingCalled;

    protected ObjectCallDependency(Value valueOfObjectBeingCalled, MethodCallInfo info,
                                   Value valueExpectedToBeReturned, boolean nestedInLoop,
                                   List<TryCatchBlock> tryCatchBlocks) {
        super(info, valueExpectedToBeReturned, nestedInLoop, tryCatchBlocks);
        this.valueOfObjectBeingCalled = valueOfObjectBeingCalled;
    }

    public Value getValueOfObjectBeingCalled() {
        return valueOfObjectBeingCalled;
    }

    @JsonIgnore
    public String getTypeOfObjectBeingCalled() {
        // Reads the type from the stored receiver value, so a null receiver makes this call throw.
        return valueOfObjectBeingCalled.getValueType();
    }

    @JsonIgnore
    @Override
    public List<Value> getAllValues() {
        // Appends to the list the parent returns, so that list must accept adds; the receiver
        // value comes after the parent's values.
        final var allValues = super.getAllValues();
        allValues.add(valueOfObjectBeingCalled);
        return allValues;
    }

    @Override
    public String toString() {
        return "ObjectCallDependency{" + "valueOfObjectBeingCalled=" + valueOfObjectBeingCalled + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)  {
            return true;
        }
        // Compares exact runtime classes, so two different subclasses are never equal, even with
        // identical fields.
        if (o == null || getClass() != o.getClass())  {
            return false;
        }

        ObjectCallDependency that = (ObjectCallDependency) o;
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(valueOfObjectBeingCalled, that.valueOfObjectBeingCalled).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).appendSuper(super.hashCode()).append(valueOfObjectBeingCalled).toHashCode();
    }
}
