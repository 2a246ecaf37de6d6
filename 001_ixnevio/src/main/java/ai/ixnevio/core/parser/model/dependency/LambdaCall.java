/*
 * Models a lambda call as a CallDependency together with the dependencies found in the lambda
 * body, without a receiver value. Its try-block flag and its values are merged across the lambda
 * and those inner dependencies, as InternalMethodCall does. The loop flag is pushed down to the
 * inner dependencies both at construction and on each later setNestedInLoop call.
 */
package ai.ixnevio.core.parser.model.dependency;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.TryCatchBlock;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Getter
@JsonPropertyOrder({"type","fingerprint", "method", "internalDependencies", "nestedInLoop", "nestedInRecursion", "nestedInTryBlock"})
public class LambdaCall extends CallDependency {
    private final List<? extends Dependency> internalDependencies;

    public LambdaCall(
            MethodCallInfo method,
            List<? extends Dependency> dependencies,
            boolean nestedInLoop,
            List<TryCatchBlock> tryCatchBlocksSurrounding
    ) {
        super(method, nestedInLoop, tryCatchBlocksSurrounding);
        // Children take the lambda's loop flag before being stored, so a lambda built inside a
        // loop marks its body as in a loop too; a null list fails here with a
        // NullPointerException.
        dependencies.forEach(d -> d.setNestedInLoop(nestedInLoop));
        this.internalDependencies = dependencies;
    }


    @Override
    public String getType() {
        return LambdaCall.class.getSimpleName();
    }

    @Override
    public void setNestedInLoop(boolean nestedInLoop) {
        super.setNestedInLoop(nestedInLoop);
        // Keeps the children in step when the flag is changed after construction.
        this.getInternalDependencies().forEach(d -> d.setNestedInLoop(nestedInLoop));
    }

    @Override
    @JsonIgnore
    public boolean isNestedInTryBlock() {
        boolean hasSomeDependencyNestedInTryBlock = this.getInternalDependencies()
                .stream()
                .anyMatch(Dependency::isNestedInTryBlock);

        // Reported true if the lambda or any inner dependency sits in a try block.
        return super.isNestedInTryBlock() || hasSomeDependencyNestedInTryBlock;
    }

    @JsonIgnore
    @Override
    public List<Value> getAllValues() {
        // Copies the superclass list first, so the result does not depend on that list being
        // modifiable.
        List<Value> allValues = new ArrayList<>(super.getAllValues());
        allValues.addAll(this
                .getInternalDependencies()
                .stream()
                .map(Dependency::getAllValues)
                .flatMap(Collection::stream)
                .toList()
        );
        return allValues;
    }


    @Override
    public String toString() {
        return "InternalMethodCall{" +
                "internalDependencies=" + internalDependencies +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LambdaCall that = (LambdaCall) o;
        // Equal only for the same class with equal superclass state and inner dependencies in the
        // same order.
        return new EqualsBuilder().appendSuper(super.equals(o)).append(internalDependencies, that.internalDependencies).isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal lambda calls share a hash.
        return new HashCodeBuilder(17, 37).appendSuper(super.hashCode()).append(internalDependencies).toHashCode();
    }
}
