/*
 * Abstract call dependency for a method outside the class under test, adding the value the call is
 * expected to return. Its values are the call's argument values followed by that return value when
 * present. Equality and hash code extend the parent's Lombok-generated ones with that value.
 */
package ai.ixnevio.core.parser.model.dependency;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.TryCatchBlock;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * To represent a dependency to a method external to the class under test.
 */
@Getter
public abstract class ExternalCallDependency extends CallDependency {
  private final Value valueExpectedToBeReturned;

  protected ExternalCallDependency(MethodCallInfo method, Value valueExpectedToBeReturned, boolean isNestedInLoop,
      List<TryCatchBlock> tryCatchBlocksSurrounding) {
    super(method, isNestedInLoop, tryCatchBlocksSurrounding);
    this.valueExpectedToBeReturned = valueExpectedToBeReturned;
  }

  @JsonIgnore
  @Override
  public List<Value> getAllValues() {
    // Copies into an ArrayList because the parent's list is unmodifiable; for example, two
    // arguments plus a return value give three entries.
    List<Value> values = new ArrayList<>(super.getAllValues());
    // A null expected value is left out, so the list then holds only the argument values.
    if (valueExpectedToBeReturned != null) {
      values.add(valueExpectedToBeReturned);
    }
    return values;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Requires the exact same class, so two different subclasses with equal fields are never
    // equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ExternalCallDependency that = (ExternalCallDependency) o;
    return new EqualsBuilder().appendSuper(super.equals(o))
        .append(valueExpectedToBeReturned, that.valueExpectedToBeReturned)
        .isEquals();
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, which keeps equal objects at equal hash codes.
    return new HashCodeBuilder(17, 37).appendSuper(super.hashCode())
        .append(valueExpectedToBeReturned)
        .toHashCode();
  }
}
