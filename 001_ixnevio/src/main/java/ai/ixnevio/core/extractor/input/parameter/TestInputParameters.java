package ai.ixnevio.core.extractor.input.parameter;

import ai.ixnevio.core.extractor.input.value.Value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Class that holds list of {@link MethodInputParameters}
 */
@ToString
@EqualsAndHashCode
public class TestInputParameters {

    private final List<MethodInputParameters> methods;

    @Getter
    private final TargetClass targetClass;

    @JsonCreator
    public TestInputParameters(@JsonProperty("targetClass") TargetClass targetClass, @JsonProperty("methods") List<MethodInputParameters> methods) {
        this.methods = methods;
        this.targetClass = targetClass;
    }

    /**
     * Returns an empty list in place of a null list.
     */
    public List<MethodInputParameters> getMethods() {
        return methods != null ? methods : List.of();
    }

    /**
     * Method to merge (same method) provided method list into inner list and create new object
     *
     * @param inputParameters other method list
     */
    public TestInputParameters merge(TestInputParameters inputParameters) {

        // This works on a new list, so this object's list is not changed. Methods match by
        // equality of getMethod(), and the first match is replaced at its index by the merged
        // result. Methods with no match are appended, so later duplicates in the input merge into
        // that appended entry.
        List<MethodInputParameters> currentMethods = new ArrayList<>(getMethods());
        inputParameters.getMethods().forEach(inputMethod -> {
            MethodInputParameters referenceMethod = currentMethods.stream()
                    .filter(method -> method.getMethod().equals(inputMethod.getMethod()))
                    .findFirst()
                    .orElse(null);

            if (referenceMethod != null) {
                MethodInputParameters newMethod = referenceMethod.merge(inputMethod);
                currentMethods.set(currentMethods.indexOf(referenceMethod), newMethod);
            } else {
                currentMethods.add(inputMethod);
            }
        });

        // The target class of this object is kept, and the one in the argument is ignored.
        return new TestInputParameters(targetClass, currentMethods);
    }

    /**
     * Method to copy current object
     *
     * @return new object with copies of all methods
     */
    public TestInputParameters copy() {
        // Uses a mutable ArrayList of per-method copies, so changing the copy does not affect this
        // object.
        return new TestInputParameters(targetClass, getMethods().stream().map(MethodInputParameters::copy).collect(Collectors.toCollection(ArrayList::new)));
    }

    /**
     * Method to copy current object but consider only non truncated paths
     *
     * @return new object with copies of methods restricted to not truncated paths
     */
    public TestInputParameters copyWithoutTruncated() {
        // Methods whose paths are all truncated are dropped. The resulting list from toList()
        // cannot be modified.
        List<MethodInputParameters> resultMethods = getMethods().stream().map(method -> {
                    if (method.hasAnyPathNotTruncated()) {
                        return method.copyWithoutTruncated();
                    } else {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .toList();

        return new TestInputParameters(targetClass, resultMethods);
    }

    /**
     * Transform a possible type name to another type name across all input parameters in the object
     *
     * @param oldType possible old type
     * @param newType possible new type
     */
    public void updateTypeName(String oldType, String newType) {
        // Changes the parameters in place, unlike merge, copy and removePaths, which return new
        // objects.
        getMethods().forEach(method -> method.getPaths().forEach(
                path -> path.getInputParameters().forEach(ip -> ip.updateTypeName(oldType, newType)))
        );
    }

    /**
     * Return all field values
     *
     * @return field values
     */
    @JsonIgnore
    public List<Value> getFields() {
        // distinct() drops equal values and keeps the first occurrence, in method and then path
        // order.
        return getMethods().stream().map(m ->
                m.getPaths().stream().map(path ->
                        path.getInputParameters().stream().filter(ip -> ip.getType() == InputParameterType.FIELD).map(InputParameter::getValue).toList()
                ).flatMap(Collection::stream).toList()
        ).flatMap(Collection::stream).distinct().toList();
    }

    /**
     * Remove specific paths and return a new object
     *
     * @param paths paths to remove
     * @return new object without the paths
     */
    public TestInputParameters removePaths(List<String> paths) {
        List<MethodInputParameters> resultMethods = getMethods().stream().map(method -> method.removePaths(paths)).toList();

        return new TestInputParameters(targetClass, resultMethods);
    }

    /**
     * Returns null when no method has the signature or no path has the name. The first match wins,
     * and a null path name matches only a null name.
     */
    public PathInputParameters getPath(String sourceCodeSignature, String testPathName) {
        MethodInputParameters originalMethod = getMethods().stream()
                .filter(m -> m.getMethod().getSourceCodeSignature().equals(sourceCodeSignature))
                .findFirst()
                .orElse(null);

        if (originalMethod != null) {
            return originalMethod.getPaths().stream()
                    .filter(path -> Objects.equals(path.getTestPathName(), testPathName))
                    .findFirst()
                    .orElse(null);
        } else {
            return null;
        }
    }
}
