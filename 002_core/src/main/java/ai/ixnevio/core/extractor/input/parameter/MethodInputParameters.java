/*
 * Holds the input parameters collected per test path for one method, and derives new instances
 * from them by merging, copying, truncating or swapping paths, all keeping the same method info.
 * Merging matches paths of another instance against this one by test path name or by path id,
 * depending on the MergeBy argument. The status queries look only at each path's valid input
 * parameters and report unknown, unfilled or fully filled values.
 */
package ai.ixnevio.core.extractor.input.parameter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MethodInputParameters {

    private final MethodInfo method;

    private final List<PathInputParameters> paths;

    @JsonCreator
    public MethodInputParameters(@JsonProperty("method") MethodInfo method,
                                 @JsonProperty("paths") List<PathInputParameters> paths) {
        this.method = method;
        this.paths = paths;
    }

    public MethodInfo getMethod() {
        return method;
    }

    public List<PathInputParameters> getPaths() {
        return paths;
    }

    /**
     * Works on a copy of this list, so this instance is unchanged. Each path of other is matched
     * against the growing list, and a match is replaced in place by its merged result. Example:
     * this has A,B and other has B,C by name, giving A, B merged with other's B, then C.
     */
    public MethodInputParameters merge(MethodInputParameters other, TestInputParameters.MergeBy by) {
        var newPaths = new ArrayList<>(this.paths);
        other.getPaths().forEach(otherPath -> {
            // Any MergeBy value other than NAME falls back to matching by path id.
            var filter = by == TestInputParameters.MergeBy.NAME ? this.filterByName(otherPath) : this.filterById(otherPath);
            var sameInputParameter = newPaths.stream()
                    .filter(filter)
                    .findFirst()
                    .orElse(null);
            if (sameInputParameter == null) {
                newPaths.add(otherPath);
            } else {
                var merged = sameInputParameter.merge(otherPath);
                newPaths.set(newPaths.indexOf(sameInputParameter), merged);
            }
        });
        return new MethodInputParameters(this.method, newPaths);
    }

    private Predicate<PathInputParameters> filterByName(PathInputParameters other) {
        return it -> it.getTestPathName().equals(other.getTestPathName());
    }

    private Predicate<PathInputParameters> filterById(PathInputParameters other) {
        return it -> it.getPathId().equals(other.getPathId());
    }

    public boolean hasAnyUnknown() {
        // Returns false when there are no paths or no path has valid parameters.
        return paths.stream().anyMatch(it -> it.getValidInputParameters().stream().anyMatch(InputParameter::hasUnknownValue));
    }

    public boolean hasAnyUnfilledValue() {
        return paths.stream().anyMatch(it -> it.getValidInputParameters().stream().anyMatch(InputParameter::hasAnyUnfilledValue));
    }

    public boolean hasAnyPathCompletyFilled() {
        // A path with no valid parameters counts as completely filled, since allMatch on an empty
        // stream is true.
        return paths.stream().anyMatch(it -> it.getValidInputParameters().stream().allMatch(parameter -> !parameter.hasUnknownValue() && !parameter.hasAnyUnfilledValue()));
    }

    public boolean hasAllPathCompletelyFilled() {
        // Also returns true when the path list is empty.
        return paths.stream().allMatch(it -> it.getValidInputParameters().stream().allMatch(parameter -> !parameter.hasUnknownValue() && !parameter.hasAnyUnfilledValue()));
    }

    public boolean hasAnyPathPartialFilled() {
        return paths.stream().anyMatch(PathInputParameters::hasFilledParameters);
    }

    public MethodInputParameters copy() {
        // Each path is copied and collected into a mutable ArrayList, so later merges can add or
        // set entries.
        return new MethodInputParameters(this.method, this.paths.stream().map(PathInputParameters::copy).collect(Collectors.toCollection(ArrayList::new)));
    }

    public MethodInputParameters copyWithoutTruncated() {
        // Truncated paths are dropped before copying, so the result may have fewer paths than this
        // one.
        return new MethodInputParameters(this.method, this.paths.stream().filter(it -> !it.isTruncated()).map(PathInputParameters::copy).collect(Collectors.toCollection(ArrayList::new)));
    }

    public boolean hasAnyPathNotTruncated() {
        return this.paths.stream().anyMatch(it -> !it.isTruncated());
    }

    // Keeps paths whose id also appears in the given parameters and truncates the rest.
    public MethodInputParameters truncate(MethodInputParameters mergedParameters) {
        // Path order is kept, and the resulting list comes from toList(), so it is unmodifiable.
        // The null check sits inside the mapping, so a null argument throws only when this
        // instance has at least one path.
        var truncated = this.paths.stream()
                .map(it -> {
                    var sameTruncatedInputParameter = Objects.requireNonNull(mergedParameters).getPaths().stream()
                            .filter(p -> p.getPathId().equals(it.getPathId()))
                            .findFirst()
                            .orElse(null);
                    if (sameTruncatedInputParameter != null) {
                        return it;
                    } else {
                        return it.truncate();
                    }
                })
                .toList();
        return new MethodInputParameters(this.method, truncated);
    }

    public MethodInputParameters truncate() {
        // Truncates every path without any matching.
        var truncated = this.paths.stream().map(PathInputParameters::truncate).toList();
        return new MethodInputParameters(this.method, truncated);
    }

    @Override
    public String toString() {
        return "MethodInputParameters{" +
                "method=" + method +
                ", paths=" + paths +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MethodInputParameters that)) return false;

        // Paths are compared as lists, so the same paths in a different order are not equal.
        return new EqualsBuilder().append(method, that.method).append(paths, that.paths).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(method).append(paths).toHashCode();
    }

    /**
     * The given list is used as is, without copying.
     */
    public MethodInputParameters copyWith(List<PathInputParameters> paths) {
        return new MethodInputParameters(this.method, paths);
    }
}
