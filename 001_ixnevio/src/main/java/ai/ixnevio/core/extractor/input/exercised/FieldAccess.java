/*
 * Holds the value produced by one field access, serialized to JSON only as that value's uuid. A
 * deserialized instance has only the uuid string, and loadValues must resolve it through a
 * MapUuidValue before copy, equality or compatibility checks can use the value.
 */
package ai.ixnevio.core.extractor.input.exercised;

import ai.ixnevio.core.extractor.input.parameter.MapUuidValue;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.equals.CompatibilityChecker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class FieldAccess {

  private Value returnValue;

  /**
   * Set by the JSON creator or the setter, and read only by loadValues; getReturnValueUuid derives
   * the uuid from returnValue instead, so before loadValues it returns null.
   */
  private String returnValueUuid;

  public FieldAccess(Value returnValue) {
    this.returnValue = returnValue;
  }

  @JsonCreator
  public FieldAccess(@JsonProperty("returnValueUuid") String returnValueUuid) {
    this.returnValueUuid = returnValueUuid;
  }

  @JsonIgnore
  public Value getReturnValue() {
    return returnValue;
  }

  public void setReturnValue(Value returnValue) {
    this.returnValue = returnValue;
  }

  public String getReturnValueUuid() {
    return returnValue == null ? null : returnValue.getUuid();
  }

  public void setReturnValueUuid(String returnValueUuid) {
    this.returnValueUuid = returnValueUuid;
  }

  /**
   * Copies the other access's value into this instance's existing returnValue in place and returns
   * this. returnValue must already be loaded, or this throws NullPointerException.
   */
  public FieldAccess copy(FieldAccess otherFieldAccess, boolean keepSuggested) {
    returnValue.copy(otherFieldAccess.returnValue, keepSuggested);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    // Equality uses only the resolved returnValue and ignores the uuid string, so two unloaded
    // instances with different uuids compare equal.
    if (o instanceof FieldAccess that) {
      return Objects.equals(returnValue, that.returnValue);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return Objects.hash(returnValue);
  }

  public void loadValues(MapUuidValue mapUuidValue) {
    returnValue = mapUuidValue.getValue(this.returnValueUuid);
  }

  public boolean isDiffCompatibleWith(FieldAccess other, boolean strict) {
    return CompatibilityChecker.valuesAreDiffCompatible(returnValue, other.returnValue, strict);
  }
}
