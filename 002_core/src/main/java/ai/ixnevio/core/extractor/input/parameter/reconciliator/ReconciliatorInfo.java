/*
 * Pairs one path of one method with that path's model fingerprint and three status flags, which
 * all start false. createFrom builds one instance per path of every method in a
 * TestInputParameters, and the flags can then be changed through the setters.
 */
package ai.ixnevio.core.extractor.input.parameter.reconciliator;

import ai.ixnevio.common.HashContent;
import ai.ixnevio.core.extractor.input.parameter.MethodInfo;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;

import java.util.List;

public class ReconciliatorInfo {
    private final MethodInfo methodInfo;
    private final PathInputParameters path;
    private final HashContent pathFingerprint;

    /**
     * Boxed flags: the setters accept null, after which the getters return null rather than false.
     */
    private Boolean conciliated;
    private Boolean updated;
    private Boolean truncated;

    /**
     * Flattens methods, then paths, in their given order: method A with paths p1 and p2 and method
     * B with path p3 give A/p1, A/p2, B/p3. Stream.toList returns an unmodifiable list, and a
     * method with no paths adds nothing.
     */
    public static List<ReconciliatorInfo> createFrom(TestInputParameters testInputParameters) {
        return testInputParameters.getMethods().stream()
                .map(
                        methodInputParameters -> methodInputParameters.getPaths().stream()
                                .map(pathInputParameters -> new ReconciliatorInfo(
                                                methodInputParameters.getMethod(),
                                                pathInputParameters,
                                                pathInputParameters.getModelFingerprint())
                                ).toList()
                ).flatMap(List::stream).toList();
    }

    /**
     * Package-private, so code outside this package gets instances through createFrom.
     */
    ReconciliatorInfo(final MethodInfo methodInfo, final PathInputParameters path, final HashContent pathFingerprint) {
        this.methodInfo = methodInfo;
        this.path = path;
        this.pathFingerprint = pathFingerprint;
        this.conciliated = false;
        this.truncated = false;
        this.updated = false;
    }

    public MethodInfo getMethodInfo() {
        return methodInfo;
    }

    public PathInputParameters getPath() {
        return path;
    }

    public HashContent getPathFingerprint() {
        return pathFingerprint;
    }

    public Boolean getConciliated() {
        return conciliated;
    }

    public void setConciliated(Boolean conciliated) {
        this.conciliated = conciliated;
    }

    public Boolean getTruncated() {
        return truncated;
    }

    public void setTruncated(Boolean truncated) {
        this.truncated = truncated;
    }

    public Boolean getUpdated() {
        return updated;
    }

    public void setUpdated(Boolean updated) {
        this.updated = updated;
    }

    @Override
    public String toString() {
        // Dereferences path and methodInfo, so either one being null throws here.
        return "ReconciliationInfo{" +
                "pathId=" + path.getPathId() +
                ", method=" + methodInfo.getSignature() +
                '}';
    }
}
