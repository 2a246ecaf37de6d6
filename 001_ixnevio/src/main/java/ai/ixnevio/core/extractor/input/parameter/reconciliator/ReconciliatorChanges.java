/*
 * Collects the outcome of a reconciliation pass in seven lists: methods created, touched, updated
 * or deleted, and paths added to methods that already existed, updated or deleted. Callers record
 * each event through the void methods and read the results back through the getters. Recording
 * only appends, so events keep their order, and an item recorded twice appears twice. The getters
 * hand back the internal lists themselves, so a caller that modifies one changes this record.
 */
package ai.ixnevio.core.extractor.input.parameter.reconciliator;

import ai.ixnevio.core.extractor.input.parameter.MethodInfo;

import java.util.ArrayList;
import java.util.List;

public class ReconciliatorChanges {
    private final List<PathReconInfo> addedPathsToAlreadyExistentMethods;
    private final List<MethodInfo> createdMethods;
    private final List<MethodInfo> touchedMethods;
    private final List<MethodInfo> deletedMethods;
    private final List<MethodInfo> updatedMethods;
    private final List<PathReconInfo> deletedPaths;
    private final List<PathReconInfo> updatedPaths;

    /**
     * Every list starts empty, so a getter never returns null even when no event of its kind was
     * recorded.
     */
    public ReconciliatorChanges() {
        addedPathsToAlreadyExistentMethods = new ArrayList<>();
        createdMethods = new ArrayList<>();
        touchedMethods = new ArrayList<>();
        deletedMethods = new ArrayList<>();
        updatedMethods = new ArrayList<>();
        deletedPaths = new ArrayList<>();
        updatedPaths = new ArrayList<>();
    }

    /**
     * Kept apart from pathUpdated: a path that joins a method which already existed lands here,
     * not in updatedPaths.
     */
    public void newPathAddedToAlreadyExistentMethod(PathReconInfo pathReconInfo) {
        addedPathsToAlreadyExistentMethods.add(pathReconInfo);
    }

    public void methodCreated(MethodInfo methodInfo) {
        createdMethods.add(methodInfo);
    }

    public void methodDeleted(MethodInfo method) {
        deletedMethods.add(method);
    }

    public void methodUpdated(MethodInfo method) {
        updatedMethods.add(method);
    }

    public void methodTouched(MethodInfo method) {
        touchedMethods.add(method);
    }

    public void pathUpdated(PathReconInfo path) {
        updatedPaths.add(path);
    }

    public void pathDeleted(PathReconInfo path) {
        deletedPaths.add(path);
    }

    public List<PathReconInfo> getAddedPathsToAlreadyExistentMethods() {
        return addedPathsToAlreadyExistentMethods;
    }

    public List<MethodInfo> getDeletedMethods() {
        return deletedMethods;
    }

    public List<PathReconInfo> getDeletedPaths() {
        return deletedPaths;
    }

    public List<MethodInfo> getUpdatedMethods() {
        return updatedMethods;
    }

    public List<MethodInfo> getTouchedMethods() {
        return touchedMethods;
    }

    public List<PathReconInfo> getUpdatedPaths() {
        return updatedPaths;
    }

    public List<MethodInfo> getCreatedMethods() {
        return createdMethods;
    }
}
