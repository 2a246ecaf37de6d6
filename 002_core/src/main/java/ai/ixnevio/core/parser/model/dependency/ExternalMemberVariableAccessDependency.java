/*
 * Dependency for reading a field, keeping the field name, the instance value and the value the
 * read returned. The fingerprint and the values list are built from these three values alone.
 * Equality and hash code combine them with the parent's state. Getters and toString are written by
 * hand here rather than generated.
 */
package ai.ixnevio.core.parser.model.dependency;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.TryCatchBlock;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;
import java.util.Objects;

/**
 * Jackson writes these properties first and in this order; properties not listed, such as
 * tryCatchBlocksSurrounding, come after them.
 */
@JsonPropertyOrder(alphabetic = false, value = {
    "type",
    "fingerprint",
    "fieldName",
    "valueOfInstanceVariable",
    "valueOfMemberVariableReturned",
    "nestedInLoop",
    "nestedInRecursion",
    "nestedInTryBlock"
})public class ExternalMemberVariableAccessDependency extends Dependency {
  private final String fieldName;
  private final Value valueOfInstanceVariable;
  private final Value valueOfMemberVariableReturned;

  public ExternalMemberVariableAccessDependency(boolean nestedInLoop,
      List<TryCatchBlock> tryCatchBlocksSurrounding, String fieldName,
      Value valueOfInstanceVariable, Value valueOfMemberVariableReturned) {
    super(nestedInLoop, tryCatchBlocksSurrounding);
    this.fieldName = fieldName;
    this.valueOfInstanceVariable = valueOfInstanceVariable;
    this.valueOfMemberVariableReturned = valueOfMemberVariableReturned;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;

    // The pattern match accepts subclasses, unlike the exact class check used by the call
    // dependencies.
    if (!(o instanceof ExternalMemberVariableAccessDependency that)) return false;
    // Parent equality compares the Lombok-generated fields: loop, recursion, try/catch list and
    // fingerprint data.
    if (!super.equals(o)) return false;

    return Objects.equals(fieldName, that.fieldName)
        && Objects.equals(valueOfInstanceVariable, that.valueOfInstanceVariable)
        && Objects.equals(valueOfMemberVariableReturned, that.valueOfMemberVariableReturned);
  }

  @Override
  public String toString() {
    // Prints only this class's three fields; the loop, try/catch and fingerprint state do not
    // appear.
    return "ExternalMemberVariableAccessDependency{" +
        "fieldName='" + fieldName + '\'' +
        ", valueOfInstanceVariable=" + valueOfInstanceVariable +
        ", valueOfMemberVariableReturned=" + valueOfMemberVariableReturned +
        '}';
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), fieldName, valueOfInstanceVariable, valueOfMemberVariableReturned);
  }

  @Override
  public String getType() {
    return ExternalMemberVariableAccessDependency.class.getSimpleName();
  }

  @Override
  public String buildFingerprint() {
    // Formats as field:instance.returned, so field id with value fingerprints A and B gives
    // "id:A.B". Both values must be non-null, or the fingerprint call throws.
    return "%s:%s.%s".formatted(fieldName,
        valueOfInstanceVariable.buildFingerprint(),
        valueOfMemberVariableReturned.buildFingerprint());
  }

  @JsonIgnore
  @Override
  public List<Value> getAllValues() {
    // Appends to the base class's fresh mutable list, giving exactly two entries, instance value
    // then returned value, with nulls kept.
    List<Value> values = super.getAllValues();
    values.add(valueOfInstanceVariable);
    values.add(valueOfMemberVariableReturned);
    return values;
  }

  public String getFieldName() {
    return fieldName;
  }

  public Value getValueOfInstanceVariable() {
    return valueOfInstanceVariable;
  }

  public Value getValueOfMemberVariableReturned() {
    return valueOfMemberVariableReturned;
  }
}
