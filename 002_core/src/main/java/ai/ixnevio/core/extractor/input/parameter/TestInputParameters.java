/*
 * Holds a model fingerprint and a list of per-method input parameters, and mostly derives new
 * instances instead of changing this one; updateTypeName is the exception and mutates the
 * contained parameters. merge folds another instance's methods into a copy of this list, copy
 * copies each method, copyWithoutTruncated keeps only methods reporting a non-truncated path, and
 * truncate pairs each method with its counterpart in an older instance. Methods are matched by
 * equality of getMethod(). The fingerprint is carried unchanged into every result but plays no
 * part in equals or hashCode.
 */
package ai.ixnevio.core.extractor.input.parameter;

import ai.ixnevio.common.HashContent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Class to hold all methods and paths to be tested.
 *
 */
public class TestInputParameters {

  private final List<MethodInputParameters> methods;
  private final HashContent modelFingerprint;

  @JsonCreator
  public TestInputParameters(
    @JsonProperty("modelFingerprint") HashContent modelFingerprint,
    @JsonProperty("methods") List<MethodInputParameters> methods
  ) {
    this.modelFingerprint = modelFingerprint;
    this.methods = methods;
  }

  /**
   * Method to get that all methods with the paths to be tested with its own parameters.
   *
   * @return Collection of methods with its paths and parameters.
   */
  public List<MethodInputParameters> getMethods() {
    return this.methods;
  }

  /**
   * Defaults to MergeBy.NAME, which is passed through to MethodInputParameters.merge for each
   * matched method.
   */
  public TestInputParameters merge(TestInputParameters parameters) {
    return this.merge(parameters, MergeBy.NAME);
  }

  public TestInputParameters merge(TestInputParameters parameters, MergeBy by) {
    // Works on a fresh list, so this instance's method list is not modified.
    var mergedMethods = new ArrayList<>(this.methods);

    var methodsToMerge = parameters.getMethods();
    methodsToMerge.forEach(methodToMerge -> {
      // Only the first match is merged; e.g. with A, B here and B', C in the argument, the result
      // is A, then B merged with B' in B's slot, then C appended at the end.
      var existingMethod = mergedMethods.stream()
        .filter(method -> method.getMethod().equals(methodToMerge.getMethod()))
        .findFirst().orElse(null);

      if (existingMethod != null) {
        var mergedMethod = existingMethod.merge(methodToMerge, by);
        mergedMethods.set(mergedMethods.indexOf(existingMethod), mergedMethod);
      } else {
        mergedMethods.add(methodToMerge);
      }
    });

    return new TestInputParameters(this.modelFingerprint, mergedMethods);
  }

  public TestInputParameters copy() {
    return new TestInputParameters(
      this.modelFingerprint,
      this.methods.stream()
      .map(MethodInputParameters::copy)
      .collect(Collectors.toCollection(ArrayList::new))
    );
  }

  public TestInputParameters copyWithoutTruncated() {
    return new TestInputParameters(
      this.modelFingerprint,
      this.methods.stream()
        .map(inputParameters -> {
          // Methods for which this is not TRUE map to null and are removed by the filter below;
          // toList makes the resulting list unmodifiable, unlike the one built by copy.
          if (Boolean.TRUE.equals(inputParameters.hasAnyPathNotTruncated())) {
            return inputParameters.copyWithoutTruncated();
          }

          return null;
        })
        // Remove null methods
        .filter(Objects::nonNull)
        .toList()
    );
  }

  /**
   * Each current method is truncated against the older method with an equal getMethod() when there
   * is one, and with the no-argument truncate otherwise; methods present only in the older
   * instance are not carried over.
   */
  public TestInputParameters truncate(TestInputParameters olderInputParameters) {
    return new TestInputParameters(
      this.modelFingerprint,
      this.methods.stream()
        .map(method -> {
          var olderMethod = olderInputParameters.getMethods().stream()
            .filter(candidateMethod -> candidateMethod.getMethod().equals(method.getMethod()))
            .findFirst()
            .orElse(null);

          if (olderMethod != null) {
            return method.truncate(olderMethod);
          }

          return method.truncate();
        })
        .toList()
    );
  }

  /**
   * Mutates in place: walks every method, path and input parameter and forwards the rename to
   * each.
   */
  public void updateTypeName(String newType, String realType) {
    this.methods.forEach(method -> method.getPaths().forEach(
      path -> path.getInputParameters().forEach(
        inputParameter -> inputParameter.updateTypeName(newType, realType))));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TestInputParameters that)) {
      return false;
    }

    // Only the method lists are compared, so instances with different fingerprints but equal
    // methods are equal, which keeps this consistent with hashCode.
    return new EqualsBuilder()
      .append(this.methods, that.methods)
      .isEquals();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder(17, 37)
      .append(this.methods)
      .toHashCode();
  }

  public HashContent getModelFingerprint() {
    return this.modelFingerprint;
  }

  public enum MergeBy {
    ID, NAME
  }

}
