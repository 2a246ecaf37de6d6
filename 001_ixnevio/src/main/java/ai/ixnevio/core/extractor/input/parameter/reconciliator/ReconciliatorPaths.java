/*
 * Tracks which method and path pairs have been reconciled, in an insertion-ordered list of
 * commons-lang3 Pairs that compare equal when both of their elements are equal. Every lookup scans
 * the whole list.
 */
package ai.ixnevio.core.extractor.input.parameter.reconciliator;

import ai.ixnevio.core.extractor.input.parameter.MethodInfo;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class ReconciliatorPaths {
    private final List<Pair<MethodInfo, PathInputParameters>> pathsReconciled;

    public ReconciliatorPaths() {
        this.pathsReconciled = new ArrayList<>();
    }

    public void pathReconciled(MethodInfo methodInfo, PathInputParameters pathInputParameters) {
        Pair<MethodInfo, PathInputParameters> path = Pair.of(methodInfo, pathInputParameters);
        // Skips a pair that is already present, so the list never holds duplicates and behaves
        // like a set.
        if (!this.pathsReconciled.contains(path)) {
            this.pathsReconciled.add(path);
        }
    }

    public boolean pathIsReconciled(MethodInfo methodInfo, PathInputParameters pathInputParameters) {
        Pair<MethodInfo, PathInputParameters> path = Pair.of(methodInfo, pathInputParameters);
        return this.pathsReconciled.contains(path);
    }

    public boolean methodIsReconciled(MethodInfo methodInfo) {
        // True once any path of the method has been recorded, whichever path it was.
        return this.pathsReconciled.stream().anyMatch(pair -> pair.getLeft().equals(methodInfo));
    }
}
