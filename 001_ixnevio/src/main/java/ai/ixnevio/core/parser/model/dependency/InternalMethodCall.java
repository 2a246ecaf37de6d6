/*
 * Models a method call whose body was itself analysed, holding the dependencies found inside that
 * body alongside the receiver value and expected return it inherits from ObjectCallDependency.
 * Loop nesting, try-block nesting and the collected values are combined across this call and its
 * inner dependencies, so a query on the outer call also sees what happens inside it. Lombok
 * generates the getters and a builder over the constructor, and Jackson serializes the getters in
 * the listed order.
 */
package ai.ixnevio.core.parser.model.dependency;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.TryCatchBlock;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Collection;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Getter
@JsonPropertyOrder({"type","fingerprint", "valueOfObjectBeingCalled", "method", "nestedInLoop", "nestedInRecursion", "nestedInTryBlock"})
public class InternalMethodCall extends ObjectCallDependency {

    // Inner dependencies, kept as passed in; the methods below stream over this list, so it must
    // not be null.
    private final List<? extends Dependency> internalDependencies;
    private final boolean instructionsWereEvaluated;

    @Builder
    public InternalMethodCall(
            MethodCallInfo method,
            boolean instructionsWereEvaluated,
            Value valueOfObjectBeingCalled,
            Value valueExpectedToBeReturned,
            List<? extends Dependency> dependencies,
            boolean nestedInLoop,
            List<TryCatchBlock> tryCatchBlocksSurrounding) {
        super(valueOfObjectBeingCalled, method, valueExpectedToBeReturned, nestedInLoop, tryCatchBlocksSurrounding);
        this.instructionsWereEvaluated = instructionsWereEvaluated;
        this.internalDependencies = dependencies;
    }

    @JsonIgnore
    @Override
    public List<Value> getAllValues() {
        // The superclass list is appended to directly, so it has to be modifiable. If the
        // inherited part holds 2 values and the inner dependencies hold 1 and 2, the result has 5,
        // with the inner ones after it in list order.
        List<Value> allValues = super.getAllValues();
        allValues.addAll(getInternalDependencies()
                .stream()
                .map(Dependency::getAllValues)
                .flatMap(Collection::stream)
                .toList());
        return allValues;
    }

    @Override
    public String getType() {
        return InternalMethodCall.class.getSimpleName();
    }

    @Override
    public void setNestedInLoop(boolean nestedInLoop) {
        super.setNestedInLoop(nestedInLoop);
        // Each inner dependency gets the same flag, and nested calls pass it on to their own
        // children in turn.
        this.getInternalDependencies().forEach(d -> d.setNestedInLoop(nestedInLoop));
    }

    @Override
    @JsonIgnore
    public boolean isNestedInTryBlock() {
        boolean hasSomeDependencyNestedInTryBlock = this.getInternalDependencies()
                .stream()
                .anyMatch(Dependency::isNestedInTryBlock);

        // True when this call or any inner dependency sits in a try block.
        return super.isNestedInTryBlock() || hasSomeDependencyNestedInTryBlock;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes keeps a subclass instance from equalling this one.
        if (o == null || getClass() != o.getClass()) return false;

        InternalMethodCall that = (InternalMethodCall) o;
        // The inner dependency lists compare element by element and in order.
        return new EqualsBuilder().appendSuper(super.equals(o)).append(instructionsWereEvaluated, that.instructionsWereEvaluated).append(internalDependencies, that.internalDependencies).isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal calls share a hash.
        return new HashCodeBuilder(17, 37).appendSuper(super.hashCode()).append(internalDependencies).append(instructionsWereEvaluated).toHashCode();
    }
}
