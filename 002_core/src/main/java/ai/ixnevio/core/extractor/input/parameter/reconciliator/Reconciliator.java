/*
 * Reconciles a current and an incoming TestInputParameters model and returns a rebuilt model
 * together with a ReconciliatorChanges report. Both models are flattened into ReconciliatorInfo
 * entries. Methods with equal MethodInfo are matched directly, methods found on only one side are
 * paired greedily by shared input-parameter fingerprints, and within each matched method the paths
 * are paired by a score. Each paired path receives the incoming path's user settings and parameter
 * values. The conciliated and updated flags set on the entries during matching then decide the
 * reported changes and which current paths keep their content rather than being truncated.
 */
package ai.ixnevio.core.extractor.input.parameter.reconciliator;

import ai.ixnevio.core.common.util.CollectionsUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.MethodInfo;
import ai.ixnevio.core.extractor.input.parameter.MethodInputParameters;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Reconciliator {
    private static final Logger log = LoggerFactory.getLogger(Reconciliator.class);

    /**
     * Passed to InputParameter.copy whenever parameter values are copied from one path to another.
     */
    private final ClassLoader classLoader;

    public Reconciliator(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Only the result of copy() on the current model is reconciled and used as the base of the
     * returned model. The null argument means no filtered methods are appended.
     */
    public Pair<TestInputParameters, ReconciliatorChanges> reconciliate(TestInputParameters current_model, TestInputParameters incoming_model) {
        var current_model_local = current_model.copy();

        var reconiliate_results = executeReconciliate(current_model_local, incoming_model);
        var changes = reconiliate_results.getKey();

        return ImmutablePair.of(
            buildResultInputParameters(
                current_model_local,
                incoming_model,
                null,
                reconiliate_results.getRight()
            ),
            changes
        );
    }

    public Pair<TestInputParameters, ReconciliatorChanges> reconciliatePartial(
        TestInputParameters current_model,
        TestInputParameters incoming_model,
        List<String> method_filter
    ) {
        // Incoming methods whose instruction fingerprint is in method_filter skip reconciliation.
        // They are appended unchanged to the result in place of the current model's version.
        var matched_models = incoming_model.getMethods()
            .stream()
            .filter(m -> method_filter.contains(m.getMethod().getInstructionFingerprint()))
            .toList();

        // Only filter entries that actually occur in the incoming model remove methods from the
        // current side. With filter [A, B] and an incoming model holding only A, the current A is
        // dropped but the current B is still reconciled normally.
        var matched_filter = matched_models
            .stream()
            .map(m -> m.getMethod().getInstructionFingerprint())
            .toList();

        var current_model_partial = new TestInputParameters(
            current_model.getModelFingerprint(),
            current_model
                .copy()
                .getMethods()
                .stream()
                .filter(m -> !matched_filter.contains(m.getMethod().getInstructionFingerprint()))
                .toList()
        );

        var incoming_model_partial = new TestInputParameters(
            incoming_model.getModelFingerprint(),
            incoming_model
                .getMethods()
                .stream()
                .filter(m -> !method_filter.contains(m.getMethod().getInstructionFingerprint()))
                .toList()
        );

        // Passed to buildResultInputParameters, which joins it to the reconciled methods.
        var filtered_method_model = new TestInputParameters(incoming_model.getModelFingerprint(), matched_models);

        var reconiliate_results = executeReconciliate(
            current_model_partial,
            incoming_model_partial
        );

        var pair = reconiliate_results.getKey();

        return ImmutablePair.of(
            buildResultInputParameters(
                current_model_partial,
                incoming_model_partial,
                filtered_method_model,
                reconiliate_results.getRight()
            ),
            pair
        );
    }

    /**
     * identifyChanges and identifyReconciledPaths read the conciliated and updated flags that the
     * two matching steps set on the entries, so they must run after both of them.
     */
    private Pair<ReconciliatorChanges, ReconciliatorPaths> executeReconciliate(
        TestInputParameters current_model,
        TestInputParameters incoming_model
    ) {
        var current_list = ReconciliatorInfo.createFrom(current_model);
        var incoming_list = ReconciliatorInfo.createFrom(incoming_model);

        // This step handles methods whose MethodInfo is equal on both sides, and the detached step
        // handles methods found on only one side, so each method group is matched at most once.
        reconciliateMethodsSameSignature(current_list, incoming_list);
        reconciliateDetachedMethods(current_list, incoming_list);

        // The current model's entries fill the previous_list role and the incoming entries fill
        // the current_list role in every identify method.
        var changes = identifyChanges(current_list, incoming_list);

        return Pair.of(changes, identifyReconciledPaths(current_list));
    }

    private TestInputParameters buildResultInputParameters(
        TestInputParameters current_model,
        TestInputParameters incoming_model,
        TestInputParameters filtered_method_model,
        ReconciliatorPaths reconciliated_paths
    ) {
        // A method with at least one reconciled path keeps those paths intact and has every other
        // path replaced by truncate(). A method with no reconciled path is truncated whole. Null
        // results of truncate() are dropped.
        var methods = current_model.getMethods()
            .stream()
            .map(
                m -> {
                    if (reconciliated_paths.methodIsReconciled(m.getMethod())) {
                        // A mutable ArrayList is needed because buildReconciledPaths later appends
                        // incoming paths to this list.
                        var paths = new ArrayList<>(m.getPaths()
                                .stream()
                                .map(
                                        p -> reconciliated_paths.pathIsReconciled(m.getMethod(), p) ? p : p.truncate()
                                )
                                .filter(Objects::nonNull)
                                .toList());

                        return new MethodInputParameters(m.getMethod(), paths);
                    } else {
                        return m.truncate();
                    }
                }
            )
                .filter(Objects::nonNull)
            .toList();

        // Must run after the method list is built, because it appends into the path lists of those
        // methods.
        buildReconciledPaths(incoming_model, methods);

        // Filtered incoming methods are joined after reconciliation, and the whole list is sorted
        // by method name, so the output order does not follow the input order.
        return new TestInputParameters(
            current_model.getModelFingerprint(),
            CollectionsUtil.joinLists(
                methods,
                 filtered_method_model != null
                    ? filtered_method_model
                      .getMethods()
                    : List.of()
                )
                .stream()
                .sorted(Comparator.comparing((MethodInputParameters m) -> m.getMethod().getName()))
                .toList()
        );
    }

    /**
     * Appends every incoming path with a non-null copied-from path to each result method whose
     * signature equals the incoming method's signature. Matching is by signature, not by
     * MethodInfo equality. A path whose signature matches no result method is not carried over.
     */
    private void buildReconciledPaths(
        TestInputParameters incoming_model,
        List<MethodInputParameters> methods
    ) {
        incoming_model
            .getMethods()
            .forEach(
                m -> m.getPaths()
                    .forEach(
                        p -> {
                            if (p.getCopiedFromPath() != null) {
                                methods
                                    .forEach(
                                        mi -> {
                                            if (mi.getMethod()
                                                .getSignature()
                                                .equals(m.getMethod().getSignature())) {
                                                mi.getPaths().add(p);
                                            }
                                        }
                                    );
                            }
                        }
                    )
            );
    }

    /**
     * deleted_paths needs deleted_methods and added_paths needs updated_methods, so those two
     * lists are computed first.
     */
    private ReconciliatorChanges identifyChanges(List<ReconciliatorInfo> previous_list, List<ReconciliatorInfo> current_list) {
        var changes = new ReconciliatorChanges();

        var created_methods = identifyCreatedMethods(previous_list, current_list);
        var deleted_methods = identifyDeletedMethods(previous_list, current_list);
        var updated_methods = identifyUpdatedMethods(previous_list, current_list);
        var touched_methods = identifyTouchedMethods(previous_list);
        var updated_paths = identifyUpdatedPaths(previous_list, current_list);
        var deleted_paths = identifyDeletedPaths(previous_list, current_list, deleted_methods);
        var added_paths = identifyPathsAddedToPreviousExistentMethod(previous_list, current_list, updated_methods);

        created_methods.forEach(changes::methodCreated);
        updated_methods.forEach(changes::methodUpdated);
        touched_methods.forEach(changes::methodTouched);
        deleted_methods.forEach(changes::methodDeleted);
        updated_paths.forEach(changes::pathUpdated);
        deleted_paths.forEach(changes::pathDeleted);
        added_paths.forEach(changes::newPathAddedToAlreadyExistentMethod);

        return changes;
    }

    /**
     * Reports incoming entries that were neither matched nor updated and whose method and path
     * fingerprint have no counterpart among the current entries. It also reports every incoming
     * entry of a deleted method. Repeats of the same method and path are removed.
     */
    private List<PathReconInfo> identifyDeletedPaths(
        List<ReconciliatorInfo> list,
        List<ReconciliatorInfo> list2,
        List<MethodInfo> deleted_methods
    ) {
        return list2
            .stream()
            .filter(
                c ->
                    (
                        !c.getUpdated() &&
                        !c.getConciliated() &&
                        pathNotExists(c, list)
                    ) ||
                    deleted_methods.contains(c.getMethodInfo())
            )
            .filter(CollectionsUtil.distinctByKeys(ReconciliatorInfo::getMethodInfo, ReconciliatorInfo::getPath))
            .map(
                c -> new PathReconInfo(c.getMethodInfo(), c.getPath().getPathId())
            )
            .toList();
    }

    /**
     * Reports current entries flagged updated during matching. It also reports matched entries of
     * a method still present on the incoming side whose path fingerprint no incoming entry of that
     * method carries.
     */
    private List<PathReconInfo> identifyUpdatedPaths(
        List<ReconciliatorInfo> list,
        List<ReconciliatorInfo> list2
    ) {
        return list
            .stream()
            .filter(
                c ->
                    c.getUpdated() ||
                    (methodSignatureStillExisting(c, list2) &&
                        c.getConciliated() &&
                        pathNotExists(c, list2)
                    )
            )
            .filter(CollectionsUtil.distinctByKeys(ReconciliatorInfo::getMethodInfo, ReconciliatorInfo::getPath))
            .map(
                c -> new PathReconInfo(c.getMethodInfo(), c.getPath().getPathId())
            )
            .toList();
    }

    /**
     * A method is reported as created when its MethodInfo is absent from the incoming entries and
     * at least one of its current entries is not flagged updated. distinct() keeps one report per
     * method.
     */
    private List<MethodInfo> identifyCreatedMethods(List<ReconciliatorInfo> list, List<ReconciliatorInfo> list2) {
        return list
            .stream()
            .filter(
                c ->
                    !c.getUpdated() &&
                    list2
                        .stream()
                        .noneMatch(
                            c2 ->
                                c2.getMethodInfo()
                                    .equals(c.getMethodInfo())
                        )
            )
            .map(ReconciliatorInfo::getMethodInfo)
            .distinct()
            .toList();
    }

    /**
     * A method is updated when any of its current entries was flagged updated. It is also updated
     * when it exists on both sides but allPathsKeepSame finds that its path fingerprints differ.
     */
    private List<MethodInfo> identifyUpdatedMethods(List<ReconciliatorInfo> previous_list, List<ReconciliatorInfo> current_list) {
        return previous_list
            .stream()
            .filter(
                c ->
                    c.getUpdated() ||
                    (methodSignatureStillExisting(c, current_list) &&
                        !allPathsKeepSame(c, previous_list, current_list)
                    )
            )
            .filter(CollectionsUtil.distinctByKeys(ReconciliatorInfo::getMethodInfo))
            .map(ReconciliatorInfo::getMethodInfo)
            .toList();
    }

    /**
     * A method is touched when at least one of its entries was matched and its path is not
     * truncated.
     */
    private List<MethodInfo> identifyTouchedMethods(List<ReconciliatorInfo> list) {
        return list
            .stream()
            .filter(
                c ->
                    c.getConciliated() &&
                    !c.getPath().isTruncated()
            )
            .filter(CollectionsUtil.distinctByKeys(ReconciliatorInfo::getMethodInfo))
            .map(ReconciliatorInfo::getMethodInfo)
            .toList();
    }

    private boolean methodSignatureStillExisting(ReconciliatorInfo c, List<ReconciliatorInfo> list2) {
        return list2
            .stream()
            .anyMatch(
                c2 ->
                    c2.getMethodInfo()
                        .equals(c.getMethodInfo())
            );
    }

    /**
     * True when no entry in list2 has both the same MethodInfo and the same path fingerprint as c.
     */
    private boolean pathNotExists(ReconciliatorInfo c, List<ReconciliatorInfo> list2) {
        return list2
            .stream()
            .noneMatch(
                v ->
                    v.getMethodInfo()
                        .equals(c.getMethodInfo()) &&
                    v.getPathFingerprint()
                        .equals(c.getPathFingerprint())
            );
    }

    /**
     * Example: current paths p1 (fingerprint A) and p2 (B) against incoming p1 (A) and p2 (C) give
     * [A, B] versus [A, C], so the method counts as changed. A different number of paths also
     * fails the comparison.
     */
    private boolean allPathsKeepSame(
        ReconciliatorInfo c,
        List<ReconciliatorInfo> previousList,
        List<ReconciliatorInfo> myList
    ) {
        var method = c.getMethodInfo();

        var fromPrevList = previousList.stream()
            .filter(m -> m.getMethodInfo().equals(method))
            .map(ReconciliatorInfo::getPath)
            .sorted(Comparator.comparing(PathInputParameters::getPathId))
            .map(PathInputParameters::getModelFingerprint)
            .toList();

        var fromCurrentList = myList.stream()
            .filter(m -> m.getMethodInfo().equals(method))
            .map(ReconciliatorInfo::getPath)
            .sorted(Comparator.comparing(PathInputParameters::getPathId))
            .map(PathInputParameters::getModelFingerprint)
            .toList();

        /*
         * The paths of the method, ordered by path id, must carry the same
         * model fingerprints in both lists
         */
        return fromPrevList.equals(fromCurrentList);
    }

    /**
     * Mirror of identifyCreatedMethods: reports methods found only among the incoming entries that
     * have at least one entry not flagged updated.
     */
    private List<MethodInfo> identifyDeletedMethods(
        List<ReconciliatorInfo> list,
        List<ReconciliatorInfo> list2
    ) {
        return list2
            .stream()
            .filter(
                c ->
                    !c.getUpdated() &&
                    list
                        .stream()
                        .noneMatch(
                            c2 ->
                                c2.getMethodInfo()
                                    .equals(c.getMethodInfo())
                        )
            )
            .map(ReconciliatorInfo::getMethodInfo)
            .distinct()
            .filter(
                c ->
                    list
                        .stream()
                        .noneMatch(
                            v ->
                                v.getMethodInfo()
                                    .equals(c)
                        )
            )
            .toList();
    }

    /**
     * Reports unmatched current entries of an updated method whose path id no incoming entry of
     * the same method uses. Objects.equals lets two null path ids count as equal.
     */
    private List<PathReconInfo> identifyPathsAddedToPreviousExistentMethod(
        List<ReconciliatorInfo> list,
        List<ReconciliatorInfo> list2,
        List<MethodInfo> udpatedMethods
    ) {
        return list
            .stream()
            .filter(c -> !c.getConciliated())
            .filter(
                c ->
                    udpatedMethods.contains(
                        c.getMethodInfo()
                    )
            )
            .filter(CollectionsUtil.distinctByKeys(ReconciliatorInfo::getMethodInfo, ReconciliatorInfo::getPath))
            .toList()
            .stream()
            .filter(
                e ->
                    list2
                        .stream()
                        .noneMatch(
                            c2 ->
                                e.getMethodInfo().equals(
                                    c2.getMethodInfo()) &&
                                Objects.equals(
                                    e.getPath().getPathId(),
                                    c2.getPath().getPathId()
                                )
                        )
            )
            .map(
                c -> new PathReconInfo(c.getMethodInfo(), c.getPath().getPathId())
            )
            .toList();
    }

    /**
     * Records each matched current entry once per method and path. buildResultInputParameters uses
     * the result to decide which paths keep their content.
     */
    private ReconciliatorPaths identifyReconciledPaths(List<ReconciliatorInfo> list) {
        var modified = new ReconciliatorPaths();

        list
            .stream()
            .filter(ReconciliatorInfo::getConciliated)
            .filter(CollectionsUtil.distinctByKeys(ReconciliatorInfo::getMethodInfo, ReconciliatorInfo::getPath))
            .toList()
            .forEach(c -> modified.pathReconciled(c.getMethodInfo(), c.getPath()));
        
        return modified;
    }

    /**
     * Groups by MethodInfo the entries whose method exists on only one side. It then pairs those
     * groups through findSimilarMethods and reconciles each pair's paths as if they belonged to
     * one method.
     */
    private void reconciliateDetachedMethods(
        List<ReconciliatorInfo> list,
        List<ReconciliatorInfo> list2
    ) {
        var previous_detached = list.stream()
            .filter(
                c ->
                    list2.stream().noneMatch(
                        c2 ->
                            c.getMethodInfo().equals(c2.getMethodInfo())
                    )
            ).collect(Collectors.groupingBy(ReconciliatorInfo::getMethodInfo));

        var incoming_detached = list2.stream()
            .filter(
                c ->
                    list.stream().noneMatch(
                        c2 ->
                            c.getMethodInfo().equals(c2.getMethodInfo())
                    )
            ).collect(Collectors.groupingBy(ReconciliatorInfo::getMethodInfo));

        // The null elements come from findSimilarMethods, which returns null for combinations
        // whose methods were already paired.
        findSimilarMethods(previous_detached, incoming_detached)
                .stream()
            .filter(Objects::nonNull)
                .filter(m -> m.right != null)
                .toList()
                .forEach(
                    m ->
                        reconciliateMethod(
                            previous_detached.get(m.getLeft()),
                            incoming_detached.get(m.getRight())
                        )
                );
    }

    /**
     * For each MethodInfo present on both sides, reconciles its current entries against its
     * incoming entries. incoming_mapped.get cannot return null here, because every key comes from
     * the intersection.
     */
    private void reconciliateMethodsSameSignature(List<ReconciliatorInfo> list, List<ReconciliatorInfo> list2) {
        var previous_intersection = list
            .stream()
            .filter(
                c -> list2.stream().anyMatch(c2 -> c.getMethodInfo().equals(c2.getMethodInfo()))
            )
            .toList();

        var incoming_intersection = list2
            .stream()
            .filter(
                c -> list.stream().anyMatch(c2 -> c.getMethodInfo().equals(c2.getMethodInfo()))
            )
            .toList();

        var previous_mapped = previous_intersection
            .stream()
            .collect(Collectors.groupingBy(ReconciliatorInfo::getMethodInfo));

        var incoming_mapped = incoming_intersection
            .stream()
            .collect(Collectors.groupingBy(ReconciliatorInfo::getMethodInfo));

        previous_mapped.forEach(
            (key, value) ->
                reconciliateMethod(value, incoming_mapped.get(key))
        );
    }

    /**
     * Matches each previous entry to at most one current entry. Score rows are handled from the
     * highest best score down, and each row takes its highest-scoring current entry that is still
     * unmatched. Example: with row P1 scoring [2.25, 0] and row P2 scoring [MAX, 1], P2 goes first
     * and takes column 0, so P1 falls back to column 1.
     */
    private void reconciliateMethod(List<ReconciliatorInfo> previous_info, List<ReconciliatorInfo> current_info) {
        // With no current entries nothing can be matched, and every previous entry stays
        // unmatched.
        if (current_info.isEmpty()) {
            return;
        }

        var indexes = calculateMatchIndexBetweenPaths(previous_info, current_info);
        var modifiable_indexes = new ArrayList<>(indexes);

        // Reconcile first the paths with the highest match index
        modifiable_indexes.sort(
            (o1, o2) -> {
                var max1 = Collections.max(Arrays.asList(o1.right));
                var max2 = Collections.max(Arrays.asList(o2.right));
                return Double.compare(max2, max1);
            }
        );

        // Stopping at current_info.size() leaves surplus previous entries unmatched. Scores are
        // never negative and visited columns drop to -1, so each row still finds an unvisited
        // column when the group starts unmatched.
        for (
            int index = 0;
                index < modifiable_indexes.size() && index < current_info.size();
                index++
        ) {
            // Finds the row's entry in previous_info by reference, because sorting means the list
            // no longer follows previous_info's order.
            var previous_info_index = -1;

            for (int index_1 = 0; index_1 < previous_info.size(); index_1++) {
                if (
                    previous_info.get(index_1) == modifiable_indexes.get(index).left
                ) {
                    previous_info_index = index_1;
                }
            }

            boolean conciliated;
            var rightCopy = new ArrayList<>(Arrays.stream(modifiable_indexes.get(index).right).toList());

            do {
                // indexOf returns the first column holding the maximum, so ties go to the lowest
                // index.
                var maxMatchIndex = rightCopy.indexOf(Collections.max(rightCopy));
                var current = current_info.get(maxMatchIndex);
                conciliated = current.getConciliated();

                if (!conciliated) {
                    var previous = previous_info.get(previous_info_index);

                    log.debug("Reconciliator paths: " +
                        previous.getPath().getPathId() +
                        "(" + previous.getPath().getModelFingerprint() + "),"+
                        current.getPath().getPathId() +
                        "(" + current.getPath().getModelFingerprint() + ")");

                    var updated = reconciliatePath(previous.getPath(), current.getPath());

                    rightCopy.set(maxMatchIndex, -1.0);
                    current.setConciliated(true);
                    previous.setConciliated(true);
                    // Both entries carry the same updated flag, so checks against either list see
                    // the same result.
                    previous.setUpdated(updated);
                    current.setUpdated(updated);

                    // A truncated incoming path marks both entries as truncated.
                    if (current.getPath().isTruncated()) {
                        current.setTruncated(true);
                        previous.setTruncated(true);
                    }
                } else {
                    // A column already taken by an earlier row is knocked out, and the loop
                    // retries with the next-best column.
                    rightCopy.set(maxMatchIndex, -1.0);
                }
            } while (conciliated);
        }
    }

    /**
     * Row i pairs previous_info[i] with its scores against every current entry in current_info
     * order. reconciliateMethod relies on that order when it indexes current_info by column.
     */
    private List<ImmutablePair<ReconciliatorInfo, Double[]>> calculateMatchIndexBetweenPaths(
        List<ReconciliatorInfo> previous_info,
        List<ReconciliatorInfo> current_info
    ) {
        return previous_info
            .stream()
            .map(
                p ->
                    new ImmutablePair<>(
                        p,
                        current_info
                            .stream()
                            .map(c -> calculateMatchIndex(p, c))
                            .toArray(Double[]::new)
                    )
            )
            .toList();
    }

    /**
     * Equal non-null path fingerprints score Double.MAX_VALUE, which ranks above any partial
     * match. Otherwise the score is matches times coverage, that is matches squared divided by the
     * previous path's count of fingerprinted parameters. With 4 parameters, 2 matches give 2 × 0.5
     * = 1.0 and 3 matches give 3 × 0.75 = 2.25.
     */
    private double calculateMatchIndex(ReconciliatorInfo previous_info, ReconciliatorInfo current_info) {
        if (
            previous_info.getPathFingerprint() != null &&
                previous_info.getPathFingerprint().equals(current_info.getPathFingerprint())
        ) return Double.MAX_VALUE;

        var c = current_info
            .getPath()
            .getInputParameters()
            .stream()
            .filter(i -> i.getModelFingerprint() != null)
            .toList();

        var p = previous_info
            .getPath()
            .getInputParameters()
            .stream()
            .filter(i -> i.getModelFingerprint() != null)
            .toList();

        var total_matches = numberOfMatchesBetweenInputParameters(p, c);
        // A previous path with no fingerprinted parameters scores 0 instead of dividing by zero.
        var coverage = p.isEmpty() ? 0.0 : (double) total_matches / p.size();

        // TIP: We try to favor those paths that match most
        return total_matches * coverage;
    }

    /**
     * Copies the incoming path's flags and constructor signature onto the previous path. Name and
     * priority are copied only when the incoming side marks them as user-defined. The return value
     * is the updated flag, which is false for truncated incoming paths and for the
     * same-fingerprint branch.
     */
    private boolean reconciliatePath(PathInputParameters previous, PathInputParameters current) {
        if (current.isNameDefinedByUser()) {
            previous.setTestPathName(current.getTestPathName());
        }

        if (current.isPriorityDefinedByUser()) {
            previous.setPriority(current.getPriority());
        }

        previous.setDisabled(current.isDisabled());
        previous.setDeleted(current.isDeleted());
        previous.setIgnoredBySystem(current.isIgnoredBySystem());
        previous.setFilledByUser(current.isFilledByUser());
        previous.setNameDefinedByUser(current.isNameDefinedByUser());
        previous.setPriorityDefinedByUser(current.isPriorityDefinedByUser());
        previous.setConstructorSignature(current.getConstructorSignature());

        // A truncated incoming path skips parameter copying and marks the previous path as
        // truncated too.
        if (current.isTruncated()) {
            previous.markAsTruncated();
            return false;
        }

        // A null fingerprint on either side sends the path to the parameter-by-parameter branch.
        if (
            current.getModelFingerprint() != null &&
                previous.getModelFingerprint() != null &&
                current.getModelFingerprint().equals(previous.getModelFingerprint())
        ) {
            return reconcilePathSameFingerprint(previous, current);
        } else {
            return reconcilePathDistinctFingerprint(previous, current);
        }
    }

    /**
     This will reconcile both path by matching input-parameters on their model fingerprint. It will not
     replace all user changes but only the parts that match
     */
    private boolean reconcilePathDistinctFingerprint(PathInputParameters previous, PathInputParameters current) {
        // Set when a matched incoming parameter is not equal to the previous one, ignoring
        // CONSTRUCTOR parameters.
        var updated_by_user = new AtomicBoolean(false);

        var filtered_current_method_params = current.getInputParameters()
            .stream()
            .filter(i -> i.getModelFingerprint() != null)
            .map(i -> new ImmutablePair<>(i.getModelFingerprint(), i))
            .toList();

        // Only the first incoming parameter with a given fingerprint is used. Previous parameters
        // with no match keep their values.
        previous
            .getInputParameters()
            .stream()
            .filter(i -> i.getModelFingerprint() != null)
            .forEach(
                i ->
                    filtered_current_method_params
                        .stream()
                        .filter(c -> c.left.equals(i.getModelFingerprint()))
                        .map(v -> v.right)
                        .findFirst()
                        .ifPresent(c -> {
                            if (!c.equals(i) && c.getType() != InputParameterType.CONSTRUCTOR) {
                                updated_by_user.set(true);
                            }

                            // The copy runs even when both parameters are equal, so a matched
                            // previous parameter always ends up mirroring its incoming
                            // counterpart.
                            i.copy(classLoader, c, true);
                        })
            );

        return updated_by_user.get();
    }

    /**
     This will reconcile both path using the same model fingerprint: each incoming input-parameter is copied
     onto its counterpart in the previous path. Result parameters are only copied when their fingerprints match
     */
    private boolean reconcilePathSameFingerprint(PathInputParameters previous, PathInputParameters current) {
        // Here previous_param holds an incoming parameter, which is copied onto its counterpart
        // found in the previous path.
        current.getInputParameters()
            .forEach(
                previous_param -> {
                    var c = findNewInputParameters(previous.getInputParameters(), previous_param);

                    if (c == null) {
                        log.error(
                            "Couldn't find input-parameter on method " +
                                current.getPathId()
                        );

                        return;
                    }

                    var bypass =
                        c.getType() == InputParameterType.RESULT &&
                            Objects.equals(
                                c.getModelFingerprint(),
                                previous_param.getModelFingerprint()
                            );

                    // Non-result parameters are always copied. A RESULT parameter is copied only
                    // when its fingerprint equals the incoming one, so a result whose fingerprint
                    // differs keeps its previous value.
                    if (bypass || c.getType() != InputParameterType.RESULT) {
                        c.copy(classLoader, previous_param.copy(), true);
                    }
                }
            );

        // Always false, so this branch never flags the path as updated.
        return false;
    }

    /**
     * A RESULT parameter matches the first RESULT in the list, whatever its fingerprint. Any other
     * type matches by Objects.equals on fingerprints, so a null fingerprint matches the first
     * parameter whose fingerprint is null. Returns null when nothing matches.
     */
    private InputParameter findNewInputParameters(
            List<InputParameter> params,
            InputParameter toFind
    ) {
        if (toFind.getType() == InputParameterType.RESULT) {
            // If looking for results, find the first input-parameter result found
            return params
                .stream()
                .filter(param -> param.getType() == InputParameterType.RESULT)
                .findFirst()
                .orElse(null);
        }

        // Otherwise search for the same model fingerprint
        return params
            .stream()
            .filter(
                param ->
                    Objects.equals(
                        param.getModelFingerprint(),
                        toFind.getModelFingerprint()
                    )
            )
            .findFirst()
            .orElse(null);
    }

    /*
     * Will try to find the most similar method on the old methods. This is to avoid
     * mapping one method to two distinct new methods.
     */
    private List<ImmutablePair<MethodInfo, MethodInfo>> findSimilarMethods(
        Map<MethodInfo, List<ReconciliatorInfo>> previous_detached,
        Map<MethodInfo, List<ReconciliatorInfo>> incoming_detached
    ) {
        // Scores every pairing of a previous method with an incoming method by how many
        // fingerprinted parameters from the previous method's paths also appear among the incoming
        // method's.
        List<ImmutableTriple<MethodInfo, MethodInfo, Integer>> all_combinations = new LinkedList<>();

        previous_detached.forEach(
            (methodA, listA) ->
                incoming_detached.forEach(
                    (methodB, listB) -> {
                        var inputParametersA = listA.stream()
                                .flatMap(l -> l.getPath().getInputParameters().stream())
                                .filter(i -> i.getModelFingerprint() != null)
                                .toList();

                        var inputParametersB = listB.stream()
                            .flatMap(l -> l.getPath().getInputParameters().stream())
                            .filter(i -> i.getModelFingerprint() != null)
                            .toList();

                        var match_index = numberOfMatchesBetweenInputParameters(
                            inputParametersA,
                            inputParametersB
                        );

                        all_combinations.add(
                            new ImmutableTriple<>(methodA, methodB, match_index)
                        );
                    }
                )
        );

        // Sort all combinations by match index (highest first)
        var sortedCombinations = all_combinations
                .stream()
                .sorted((a, b) -> Integer.compare(b.getRight(), a.getRight()))
                .toList();

        // Pairs methods one-to-one, greedily, in descending score order. Example: scores A1-B1 3,
        // A1-B2 2, A2-B1 2 and A2-B2 0 give A1-B1, then reject both score-2 pairs, then accept
        // A2-B2 even though it shares nothing, so zero-score pairs are still reconciled. Ties keep
        // the order in which the maps were iterated.
        var usedCurrent = new HashSet<MethodInfo>();
        var usedPrevious = new HashSet<MethodInfo>();

        return sortedCombinations
            .stream()
            .map(
                entry -> {
                    if (
                        usedCurrent.contains(entry.getLeft()) ||
                            usedPrevious.contains(entry.getMiddle())
                    ) {
                        // Rejected combinations become null elements, which
                        // reconciliateDetachedMethods filters out.
                        return null;
                    }

                    usedCurrent.add(entry.getLeft());
                    var current = new ImmutablePair<>(entry.getLeft(), entry.getMiddle());
                    usedPrevious.add(entry.getMiddle());

                    return current;
                }
            )
            .toList();
    }

    /**
     * Counts the sources whose fingerprint appears among the targets. Repeated sources each count,
     * so sources [A, A, B] against targets [A] give 2. Target fingerprints must be non-null, which
     * every caller ensures by filtering beforehand.
     */
    private int numberOfMatchesBetweenInputParameters(
        List<InputParameter> sources,
        List<InputParameter> targets
    ) {
        var same = 0;

        // Count how many models are the same between sources[] and targets[]
        for (var inputParameter : sources) {
            var match = targets
                    .stream()
                    .anyMatch(
                        i ->
                            i.getModelFingerprint()
                                .equals(inputParameter.getModelFingerprint())
                    );

            if (match) {
                same++;
            }
        }

        return same;
    }
}
