/*
 * Holds one method together with one of its path ids. Reconciliator builds these to report paths
 * that were deleted, updated or added to a method that already existed.
 */
package ai.ixnevio.core.extractor.input.parameter.reconciliator;

import ai.ixnevio.core.extractor.input.parameter.MethodInfo;

public class PathReconInfo {
    private final MethodInfo methodInfo;
    private final String pathId;

    public PathReconInfo(MethodInfo methodInfo, String pathId) {
        this.methodInfo = methodInfo;
        this.pathId = pathId;
    }

    public MethodInfo getMethodInfo() {
        return methodInfo;
    }

    public String getPathId() {
        return pathId;
    }

    @Override
    public String toString() {
        return "PathReconInfo{" + "methodInfo=" + methodInfo + ", pathId='" + pathId + '\'' + '}';
    }
}
