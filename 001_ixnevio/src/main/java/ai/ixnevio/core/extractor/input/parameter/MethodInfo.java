/*
 * Describes one method's name, signature, return types, thrown exceptions and parameters as a
 * Jackson-serializable value. The constructor turns absent lists into empty ones so callers can
 * stream them without null checks.
 */
package ai.ixnevio.core.extractor.input.parameter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
public class MethodInfo {

  private final String name;
  private final String sourceCodeSignature;
  private final String returnType;
  private final String genericReturnType;
  @JsonInclude(JsonInclude.Include.NON_EMPTY) private final List<String> throwsExceptions;
  @JsonInclude(JsonInclude.Include.NON_EMPTY) private final List<MethodInfoParameter> parameters;
  /**
   * The fingerprint is left out of equals, hashCode and toString, so two MethodInfo values with
   * the same signature data compare equal even when their fingerprints differ.
   */
  @EqualsAndHashCode.Exclude
  @ToString.Exclude
  @JsonInclude(JsonInclude.Include.NON_EMPTY) private final String instructionFingerprint;

  @JsonCreator
  public MethodInfo(
      @JsonProperty("name") String name,
      @JsonProperty("sourceCodeSignature") String sourceCodeSignature,
      @JsonProperty("returnType") String returnType,
      @JsonProperty("genericReturnType") String genericReturnType,
      @JsonProperty("throwsExceptions") List<String> throwsExceptions,
      @JsonProperty("parameters") List<MethodInfoParameter> parameters,
      @JsonProperty("instructionFingerprint") String instructionFingerprint) {
    this.name = name;
    this.sourceCodeSignature = sourceCodeSignature;
    this.returnType = returnType;
    this.genericReturnType = genericReturnType;
    // A null list from JSON or a caller becomes a fresh mutable list, and NON_EMPTY omits it again
    // when serializing, so an absent list stays absent after a round trip.
    this.throwsExceptions = throwsExceptions == null ? new ArrayList<>() : throwsExceptions;
    this.parameters = parameters == null ? new ArrayList<>() : parameters;
    this.instructionFingerprint = instructionFingerprint;
  }

  @JsonIgnore
  public List<String> getParametersTypes() {
    // Types come back in declaration order; parameters can't be null here because it is final and
    // the constructor replaces null.
    return this.parameters.stream().map(MethodInfoParameter::getType).toList();
  }
}
