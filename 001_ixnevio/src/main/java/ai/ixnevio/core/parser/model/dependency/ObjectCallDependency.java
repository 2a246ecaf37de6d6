/*
 * Base for calls made on an object, adding the value of the receiver to what
 * ExternalCallDependency holds. Subclasses call this constructor and then build on its
 * getAllValues, equals and hashCode through super, so the receiver becomes part of their values
 * and identity too.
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
    /**
     * Set once by the constructor; Jackson serializes it through the getter below.
     */
    private final Value valueOfObjectBeingCalled;

    protected ObjectCallDependency(
            final Value valueOfObjectBeingCalled,
            final MethodCallInfo methodCallInfo,
            final Value valueExpectedToBeReturned,
            final boolean nestedInLoop,
            final List<TryCatchBlock> tryCatchBlocksSurrounding
    ) {
        super(methodCallInfo, valueExpectedToBeReturned, nestedInLoop, tryCatchBlocksSurrounding);
        this.valueOfObjectBeingCalled = valueOfObjectBeingCalled;
    }

    public Value getValueOfObjectBeingCalled() {
        return valueOfObjectBeingCalled;
    }

    @JsonIgnore
    public String getTypeOfObjectBeingCalled() {
        // Reads the type from the receiver value, so a null receiver throws a NullPointerException
        // here.
        return valueOfObjectBeingCalled.getValueType();
    }

    @JsonIgnore
    @Override
    public List<Value> getAllValues() {
        // Adds to the list from the superclass, which must therefore be modifiable; the receiver
        // value comes last, after the inherited values.
        List<Value> allValues = super.getAllValues();
        allValues.add(this.valueOfObjectBeingCalled);
        return allValues;
    }

    @Override
    public String toString() {
        // Shows only the receiver value, not the inherited fields.
        return "ObjectCallDependency{" +
                "valueOfObjectBeingCalled=" + valueOfObjectBeingCalled +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so instances of different subclasses never compare equal even with
        // the same receiver.
        if (o == null || getClass() != o.getClass()) return false;

        ObjectCallDependency that = (ObjectCallDependency) o;
        return new EqualsBuilder().appendSuper(super.equals(o)).append(valueOfObjectBeingCalled, that.valueOfObjectBeingCalled).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).appendSuper(super.hashCode()).append(valueOfObjectBeingCalled).toHashCode();
    }
}
