/*
 * Holds one method plus the per-path input parameters found for it. Each operation builds a new
 * instance rather than changing this one: merging by test path name, copying, and dropping
 * truncated or named paths. The status checks look only at each path's valid parameters. merge
 * keeps the receiver's paths in their order and appends unmatched incoming paths at the end.
 */
package ai.ixnevio.core.extractor.input.parameter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

@Data
public class MethodInputParameters {

  private final MethodInfo method;

  private final List<PathInputParameters> paths;

  @JsonCreator
  public MethodInputParameters(
      @JsonProperty("method") MethodInfo method,
      @JsonProperty("paths") List<PathInputParameters> paths
  ) {
    this.method = method;
    this.paths = paths;
  }

  public MethodInputParameters merge(MethodInputParameters inputPaths) {
    // Works on a copy so this instance's list stays untouched while entries are replaced or
    // appended.
    List<PathInputParameters> currentPaths = new ArrayList<>(paths);

    inputPaths.getPaths().forEach(inputPath -> {
      // Takes the first current path with an equal test path name; that lookup runs against the
      // list as already updated, so an incoming path that shares a name with an earlier incoming
      // path is matched against the earlier result.
      var referencePath = currentPaths.stream()
          .filter(path -> path.getTestPathName().equals(inputPath.getTestPathName()))
          .findFirst().orElse(null);

      if (referencePath == null) {
        currentPaths.add(inputPath);
      } else {
        PathInputParameters newPath = referencePath.merge(inputPath);
        currentPaths.set(currentPaths.indexOf(referencePath), newPath);
      }
    });

    return new MethodInputParameters(method, currentPaths);
  }

  public boolean hasAnyUnknown() {
    return paths.stream().anyMatch(p -> p.getValidInputParameters().stream().anyMatch(InputParameter::hasUnknownValue));
  }

  public boolean hasAnyUnfilledValue() {
    return paths.stream().anyMatch(p -> p.getValidInputParameters().stream().anyMatch(InputParameter::hasAnyUnfilledValue));
  }

  public boolean hasAnyPathCompleteFilled() {
    // A path counts as complete only if every valid parameter has neither unknown nor unfilled
    // values; a path with no valid parameters counts as complete, since allMatch on an empty
    // stream is true.
    return paths.stream().anyMatch(p -> p.getValidInputParameters().stream().allMatch(input -> !input.hasUnknownValue() && !input.hasAnyUnfilledValue()));
  }

  public boolean hasAnyPathPartialFilled() {
    return paths.stream().anyMatch(PathInputParameters::hasFilledParameters);
  }

  public MethodInputParameters copy() {
    // Each path is copied into a mutable ArrayList, unlike removePaths, whose toList result can't
    // be modified.
    return new MethodInputParameters(method, paths.stream().map(PathInputParameters::copy).collect(Collectors.toCollection(ArrayList::new)));
  }

  public MethodInputParameters copyWithoutTruncated() {
    return new MethodInputParameters(method,
        paths.stream().filter(p -> !p.isTruncated()).map(PathInputParameters::copy).collect(Collectors.toCollection(ArrayList::new)));
  }

  public boolean hasAnyPathNotTruncated() {
    return paths.stream().anyMatch(p -> !p.isTruncated());
  }

  public MethodInputParameters removePaths(List<String> pathsNames) {
    // Names that match no path are ignored; the method value is shared with the new instance.
    var resultPaths = this.paths.stream().filter(path -> !pathsNames.contains(path.getTestPathName())).toList();
    return new MethodInputParameters(this.method, resultPaths);
  }

  public MethodInputParameters copyWith(List<PathInputParameters> pathParameters) {
    // The given list is stored as is, so later changes to it show through the new instance.
    return new MethodInputParameters(this.method, pathParameters);
  }
}
