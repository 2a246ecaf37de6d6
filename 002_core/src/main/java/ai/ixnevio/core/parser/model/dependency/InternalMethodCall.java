/*
 * Dependency for a call to a method inside the class under test, holding the dependencies found
 * inside that method. Values, loop nesting, try-block detection and fingerprints recurse into
 * these nested dependencies. Each nested dependency handles its own part through its override, so
 * a chain of internal calls is followed to any depth. A flag records whether the callee's
 * instructions were evaluated, and it takes part in equality and hashing.
 */
package ai.ixnevio.core.parser.model.dependency;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.TryCatchBlock;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Getter
@JsonPropertyOrder(alphabetic = false, value = {
    "type",
    "fingerprint",
    "valueOfObjectBeingCalled",
    "method",
    "nestedInLoop",
    "nestedInRecursion",
    "nestedInTryBlock"
})public class InternalMethodCall extends ObjectCallDependency {
  // Nested dependencies in the order given to the constructor; the reference is stored as passed.
  private final List<? extends Dependency> internalDependencies;
  private final boolean instructionsWereEvaluated;

  @Builder
  public InternalMethodCall(MethodCallInfo method, boolean instructionsWereEvaluated,
      Value valueOfObjectBeingCalled, Value valueExpectedToBeReturned,
      List<? extends Dependency> dependencies, boolean nestedInLoop,
      List<TryCatchBlock> tryCatchBlocksSurrounding) {

    super(valueOfObjectBeingCalled, method, valueExpectedToBeReturned, nestedInLoop, tryCatchBlocksSurrounding);
    this.instructionsWereEvaluated = instructionsWereEvaluated;
    internalDependencies = dependencies;
  }

  @JsonIgnore
  @Override
  public List<Value> getAllValues() {
    // Adds to the list from the parent, then appends each nested dependency's values depth-first.
    // For example, a nested dependency holding two values adds those two after this call's own
    // values.
    List<Value> values = super.getAllValues();
    values.addAll(getInternalDependencies().stream()
        .map(Dependency::getAllValues)
        .flatMap(Collection::stream)
        .toList());
    return values;
  }

  @Override
  public String getType() {
    return InternalMethodCall.class.getSimpleName();
  }

  @Override
  public void setNestedInLoop(boolean nestedInLoop) {
    // Pushes the flag down to every nested dependency, and through nested InternalMethodCall
    // overrides to deeper levels, so marking a call as inside a loop marks its whole subtree.
    super.setNestedInLoop(nestedInLoop);
    getInternalDependencies().forEach(dependency -> dependency.setNestedInLoop(nestedInLoop));
  }

  @JsonIgnore
  @Override
  public boolean isNestedInTryBlock() {
    // True when this call or any nested dependency, at any depth, lies in a try block.
    boolean anyMatch = getInternalDependencies().stream().anyMatch(Dependency::isNestedInTryBlock);
    return super.isNestedInTryBlock() || anyMatch;
  }

  @Override
  public String buildFingerprint() {
    // With no nested dependencies the fingerprint is just "method: returned".
    if (internalDependencies == null || internalDependencies.isEmpty()) {
      return "%s: %s".formatted(getMethod().buildFingerprint(),
          getValueExpectedToBeReturned().buildFingerprint());
    }

    // Each nested fingerprint becomes a line prefixed " - " and joined by newlines, so nested A
    // and B give "M: R\n - A\n - B". The further lines of a deeper call's fingerprint are not
    // prefixed again.
    String collect = internalDependencies.stream()
        .map(dependency -> " - " + dependency.buildFingerprint())
        .collect(Collectors.joining("\n"));
    return "%s: %s\n%s".formatted(getMethod().buildFingerprint(),
        getValueExpectedToBeReturned().buildFingerprint(),
        collect);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Requires the exact same class; list equality then compares the nested dependencies pairwise
    // in order.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    InternalMethodCall that = (InternalMethodCall) o;
    return new EqualsBuilder().appendSuper(super.equals(o))
        .append(instructionsWereEvaluated, that.instructionsWereEvaluated)
        .append(internalDependencies, that.internalDependencies)
        .isEquals();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder(17, 37).appendSuper(super.hashCode())
        .append(internalDependencies)
        .append(instructionsWereEvaluated)
        .toHashCode();
  }
}
