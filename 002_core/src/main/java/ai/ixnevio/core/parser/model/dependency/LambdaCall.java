/*
 * Models a lambda call as a call dependency that wraps a list of inner dependencies found inside
 * the lambda. Loop nesting is pushed down to every inner dependency, both at construction and on
 * each later setNestedInLoop call. Try-block nesting, collected values and the fingerprint combine
 * the lambda's own data with that of its inner dependencies. Equality and hash code add the inner
 * list on top of the parent's fields.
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
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@JsonPropertyOrder({"type", "fingerprint", "method", "internalDependencies", "nestedInLoop", "nestedInRecursion",
        "nestedInTryBlock"})
public class LambdaCall extends CallDependency {
    private final List<? extends Dependency> internalDependencies;

    public LambdaCall(MethodCallInfo info, List<? extends Dependency> dependencies, boolean nestedInLoop,
                      List<TryCatchBlock> tryCatchBlocks) {
        super(info, nestedInLoop, tryCatchBlocks);
        // The dependencies list must not be null here, because forEach on null throws; each inner
        // entry is overwritten with the lambda's own loop flag.
        dependencies.forEach(dependency -> dependency.setNestedInLoop(nestedInLoop));
        internalDependencies = dependencies;
    }

    @Override
    public String getType() {
        return LambdaCall.class.getSimpleName();
    }

    public List<? extends Dependency> getInternalDependencies() {
        return internalDependencies;
    }

    @Override
    public void setNestedInLoop(boolean nested) {
        super.setNestedInLoop(nested);
        // Keeps the inner dependencies in step whenever the lambda's loop flag changes later.
        getInternalDependencies().forEach(dependency -> dependency.setNestedInLoop(nested));
    }

    @JsonIgnore
    @Override
    public boolean isNestedInTryBlock() {
        // Counts as nested in a try block when the lambda itself is, or when any inner dependency
        // is; an empty inner list leaves only the lambda's own flag.
        var aggregated = getInternalDependencies().stream().anyMatch(Dependency::isNestedInTryBlock);
        return super.isNestedInTryBlock() || aggregated;
    }

    @JsonIgnore
    @Override
    public List<Value> getAllValues() {
        // Copies the parent's values into a new ArrayList, so the extra inner values go into that
        // copy and not into whatever list the parent returned.
        var values = new ArrayList<>(super.getAllValues());
        values.addAll(getInternalDependencies().stream()
                .map(Dependency::getAllValues)
                .flatMap(Collection::stream)
                .toList());
        return values;
    }

    @Override
    public String buildFingerprint() {
        // With no inner dependencies the fingerprint is just the method fingerprint.
        if (internalDependencies == null || internalDependencies.isEmpty()) {
            return "%s".formatted(getMethod().buildFingerprint());
        } else {
            // For method fingerprint "m" and inner fingerprints "a" and "b", the result is "m",
            // then " - a", then " - b", one per line.
            var fp = internalDependencies.stream()
                    .map(dependency -> " - " + dependency.buildFingerprint())
                    .collect(Collectors.joining("\n"));
            return "%s\n%s".formatted(getMethod().buildFingerprint(), fp);
        }
    }

    @Override
    public String toString() {
        return "InternalMethodCall{" + "internalDependencies=" + internalDependencies + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)  {
            return true;
        }

        if (o == null || getClass() != o.getClass())  {
            return false;
        }

        LambdaCall that = (LambdaCall) o;
        return new EqualsBuilder().appendSuper(super.equals(o))
                .append(internalDependencies, that.internalDependencies).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).appendSuper(super.hashCode()).append(internalDependencies).toHashCode();
    }
}
