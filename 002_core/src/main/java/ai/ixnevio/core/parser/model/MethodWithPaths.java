/*
 * Ties a method's call information to its source range and the execution paths found for it. From
 * the path count it rates complexity. It also gathers dependencies from every path and builds
 * fingerprint text from each path's stored fingerprint content. The instruction fingerprint is
 * fixed at construction, while the hashed fingerprint and its content are set later by callers.
 */
package ai.ixnevio.core.parser.model;

import ai.ixnevio.common.HashContent;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.source.MethodExpressionRange;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

@JsonPropertyOrder({"info", "isStaticMethod", "complexity", "range", "fingerprint", "paths"})
public class MethodWithPaths {
    private final MethodCallInfo info;
    private final MethodExpressionRange range;
    private final List<Path> paths;
    private HashContent fingerprint;
    @JsonIgnore
    private String fingerprintContent;
    // Unlike fingerprint, both instruction fields are final. Only the constructor sets them, and
    // only the non-content one is serialized.
    private final String instructionFingerprint;
    @JsonIgnore
    private final String instructionFingerprintContent;
    private final boolean isStaticMethod;

    public MethodWithPaths(MethodCallInfo info, List<Path> paths, MethodExpressionRange range, boolean isStaticMethod, String instructionFingerprint, String instructionFingerprintContent) {
        this.range = range;
        this.info = info;
        this.paths = paths;
        this.isStaticMethod = isStaticMethod;
        this.instructionFingerprint = instructionFingerprint;
        this.instructionFingerprintContent = instructionFingerprintContent;
    }

    // Concatenates every path's dependencies in path order without removing duplicates.
    @JsonIgnore
    public List<Dependency> getAllDependencies() {
        return this.paths
                .stream()
                .map(Path::getAllDependencies)
                .flatMap(Collection::stream)
                .toList();
    }

    // The thresholds are on path count: 0 to 7 is LOW, 8 to 10 is MODERATE, and 11 or more is
    // HIGH. For example, 9 paths give MODERATE.
    public Complexity getComplexity() {
        if(paths.size() <= 7) return Complexity.LOW;
        if(paths.size() <= 10) return Complexity.MODERATE;
        return Complexity.HIGH;
    }

    // Prints the call info line, then one line per path.
    public String toString() {
        return info + "\n" + paths.stream().map(Path::toString).collect(Collectors.joining("\n"));
    }

    // Reads each path's stored content, not freshly built text. For example, a static method with
    // two paths gives "static_method(sig): | p1,p2". A path without content adds "null".
    public String buildFingerprint() {
        String paths = this.paths.stream()
                .map(Path::getFingerprintContent)
                .collect(Collectors.joining(","));
        String signature = info.getSignature();
        // This prefix gives static and instance methods with the same signature different
        // fingerprint text.
        String methodKind = this.isStaticMethod ? "static_method" : "method";

        return "%s(%s): | %s".formatted(methodKind, signature, paths);
    }

    public MethodCallInfo getInfo() {
        return info;
    }

    public MethodExpressionRange getRange() {
        return range;
    }

    public List<Path> getPaths() {
        return paths;
    }

    public boolean isStaticMethod() {
        return isStaticMethod;
    }

    public void setFingerprint(HashContent fingerprint) {
        this.fingerprint = fingerprint;
    }

    public HashContent getFingerprint() {
        return fingerprint;
    }

    @JsonIgnore
    public void setFingerprintContent(String fingerprintContent) {
        this.fingerprintContent = fingerprintContent;
    }

    public String getFingerprintContent() {
        return fingerprintContent;
    }

    public String getInstructionFingerprint() {
        return instructionFingerprint;
    }

    public String getInstructionFingerprintContent() {
        return instructionFingerprintContent;
    }

}
