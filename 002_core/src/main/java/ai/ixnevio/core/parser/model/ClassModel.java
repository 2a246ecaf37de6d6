/*
 * Builds the model of one parsed class. Constructors and methods are put into insertion-ordered
 * maps keyed by signature. Name data is read from the class information, and dependencies are
 * flattened from every method's paths. The fingerprint text concatenates the fingerprint contents
 * already stored on each method, so those must be set first. The hashed fingerprint and its
 * content are then set from outside.
 */
package ai.ixnevio.core.parser.model;

import ai.ixnevio.common.HashContent;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.FieldCallDependency;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Fixes the JSON order. The getters for name, package and generic type are serialized even though
 * they have no fields of their own.
 */
@JsonPropertyOrder({"name", "fullClassName", "packageName", "genericType"
        , "fingerprint", "annotations", "methods", "constructors"})
public class ClassModel {

    private final ClassInformation classInformation;
    // A LinkedHashMap keeps methods in the order given.
    private final Map<String, MethodWithPaths> methods;
    private final Map<String, MethodCallInfo> constructors;
    private final List<Annotation> annotations;
    private final TestType testType;
    private HashContent fingerprint;
    @JsonIgnore
    private String fingerprintContent;

    public ClassModel(ClassInformation classInformation,
                      List<MethodCallInfo> constructorInfos,
                      List<MethodWithPaths> methodsWithPaths,
                      List<Annotation> annotations,
                      TestType testType) {
        this.methods = new LinkedHashMap<>();
        this.constructors = new LinkedHashMap<>();
        this.classInformation = classInformation;
        this.testType = testType;
        // If two entries share a signature, the later one replaces the earlier. It keeps the map
        // slot of the first one, so duplicates collapse silently.
        constructorInfos.forEach(info -> this.constructors.put(info.getSignature(), info));
        methodsWithPaths.forEach(paths -> this.methods.put(paths.getInfo().getSignature(), paths));
        this.annotations = annotations;
    }

    public String getName() {
        return classInformation.getSimpleName();
    }

    public String getFullClassName() {
        return classInformation.getCompleteName();
    }

    public String getGenericType() {
        return classInformation.getGenericType();
    }

    public String getPackageName() {
        return classInformation.getPackageName();
    }

    // Each call returns a new, unmodifiable snapshot in insertion order.
    public List<MethodWithPaths> getMethods() {
        return methods.values().stream().toList();
    }

    public List<MethodCallInfo> getConstructors() {
        return constructors.values().stream().toList();
    }

    @JsonIgnore
    public ClassInformation getClassInformation() {
        return classInformation;
    }

    // Keeps only the field-call dependencies, in the same order as getAllDependencies.
    @JsonIgnore
    public List<FieldCallDependency> getFieldsDependencies() {
        return getAllDependencies().stream()
                .filter(FieldCallDependency.class::isInstance)
                .map(FieldCallDependency.class::cast)
                .toList();
    }

    @JsonIgnore
    public List<Dependency> getAllDependencies() {
        // Walks methods in insertion order and concatenates each one's path dependencies. Repeats
        // are not removed.
        return methods.values()
                .stream()
                .map(MethodWithPaths::getAllDependencies)
                .flatMap(Collection::stream)
                .toList();
    }

    // The result looks like "class(a.b.C): | m1,m2", where each m is a method's stored content. A
    // method with no content set adds the text "null".
    public String buildFingerprint()
    {
        String fingerprints = methods.values().stream()
                .map(MethodWithPaths::getFingerprintContent)
                .collect(Collectors.joining(","));
        String completeName = classInformation.getCompleteName();

        return "class(%s): | %s".formatted(completeName, fingerprints);
    }

    public String toString()
    {

        // Builds a newline header, then the package-qualified name, then a methods section listing
        // each method's toString on its own line.
        var header = new StringBuilder()
            .append("\n")
              .append("ClassModel ").append(getPackageName()).append(".").append(getName()).append("\n");

        var headerWithMethods = header
               .append("\n\n* Methods \n");

        return headerWithMethods
               .append(
                 methods.values().stream()
                 .map(Object::toString)
                 .collect(Collectors.joining("\n"))).toString();
    }

    public List<Annotation> getAnnotations() { return annotations; }

    public TestType getTestType() { return testType; }

    // Nothing here computes the fingerprint. It stays null until this setter runs.
    public void setFingerprint(HashContent fingerprint) {
        this.fingerprint = fingerprint;
    }

    public HashContent getFingerprint() {
        return this.fingerprint;
    }

    @JsonIgnore
    public void setFingerprintContent(String fingerprintContent) {
        this.fingerprintContent = fingerprintContent;
    }

    public String getFingerprintContent() {
        return fingerprintContent;
    }
}
