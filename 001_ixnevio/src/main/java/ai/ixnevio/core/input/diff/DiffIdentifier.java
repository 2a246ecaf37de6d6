/*
 * Compares two extractions flattened into DiffInfo entries, one per method path, and sorts methods
 * and paths into created, deleted, changed and same methods plus same, updated, deleted and added
 * paths. A current entry's found field links it to a previous path, and most tests hinge on
 * whether that link is null. identify runs the helpers in a fixed order because later results
 * reuse earlier ones. Most checks rescan whole lists for each entry, so cost grows quadratically
 * with the number of paths.
 */
package ai.ixnevio.core.input.diff;

import ai.ixnevio.core.common.util.CollectionsUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.MethodInfo;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.equals.CompatibilityChecker;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Identifies all differences between two extractions.
 *
 * <p>It compares the methods and paths of the current extraction with those of the previous
 * extraction, using the sets of inputs of each path, and classifies them as created, deleted,
 * changed or unchanged.
 */
@SuppressWarnings({"PMD.UnnecessaryFullyQualifiedName"})
public class DiffIdentifier {

    // Only reads the found and analyzed values the entries already carry. If every current found
    // is null, each current method missing from the previous list is created, and nothing is
    // changed, same or updated.
    public DiffResult identify(List<DiffInfo> currentDiffInfo, List<DiffInfo> previousDiffInfo) {
        var createdMethods = identifyCreatedMethods(currentDiffInfo, previousDiffInfo);
        var deletedMethods = identifyDeletedMethods(previousDiffInfo);
        var changedMethods = identifyChangedMethods(currentDiffInfo, previousDiffInfo);
        // Must follow identifyChangedMethods, since a method with linked paths counts as same only
        // when it was not flagged changed.
        var sameMethods = identifySameMethods(currentDiffInfo, changedMethods);
        var updatedPaths = identifyUpdatedPaths(currentDiffInfo, previousDiffInfo);
        var samePaths = identifySamePaths(currentDiffInfo, sameMethods);
        var deletedPaths = identifyDeletedPaths(currentDiffInfo, previousDiffInfo, deletedMethods);
        var pathsAddedToPreviousExistentMethod =
                identifyPathsAddedToPreviousExistentMethod(
                        currentDiffInfo, previousDiffInfo, changedMethods);

        return DiffResult.builder()
                .createdMethods(createdMethods)
                .deletedMethods(deletedMethods)
                .sameMethods(sameMethods)
                .changedMethods(changedMethods)
                .samePaths(samePaths)
                .updatedPaths(updatedPaths)
                .deletedPaths(deletedPaths)
                .pathsAddedToPreviousExistentMethod(pathsAddedToPreviousExistentMethod)
                .build();
    }

    @SuppressWarnings("checkstyle:ReturnCount")
    private List<MethodInfo> identifySameMethods(
            List<DiffInfo> currentDiffInfo, List<MethodInfo> changedMethods) {
        // Keeps each method with at least one linked current path. Because distinct leaves one
        // copy, subtract removes the method entirely when changedMethods also holds it.
        List<MethodInfo> foundMethods =
                currentDiffInfo.stream()
                        .filter(c -> c.getFound() != null)
                        .map(DiffInfo::getMethodInfo)
                        .distinct()
                        .toList();
        return ListUtils.subtract(foundMethods, changedMethods);
    }

    private List<MethodInfo> identifyCreatedMethods(
            List<DiffInfo> currentDiffInfo, List<DiffInfo> previousDiffInfo) {
        // A method is created only when none of its current paths is linked and no previous entry
        // has an equal MethodInfo. A method with one linked path out of three is not created, and
        // distinct collapses the per-path repeats.
        return currentDiffInfo.stream()
                .filter(
                        c ->
                                c.getFound() == null
                                        && currentDiffInfo.stream()
                                                .filter(
                                                        cc ->
                                                                cc.getMethodInfo()
                                                                        .equals(c.getMethodInfo()))
                                                .allMatch(cc -> cc.getFound() == null)
                                        && previousDiffInfo.stream()
                                                .noneMatch(
                                                        cc ->
                                                                cc.getMethodInfo()
                                                                        .equals(c.getMethodInfo())))
                .map(DiffInfo::getMethodInfo)
                .distinct()
                .toList();
    }

    // Reads only the previous list, so a single previous entry of the method with found set keeps
    // it out of this result.
    private List<MethodInfo> identifyDeletedMethods(List<DiffInfo> previousDiffInfo) {
        // None of the paths of this method were found
        return previousDiffInfo.stream()
                .filter(
                        p ->
                                p.getFound() == null
                                        && previousDiffInfo.stream()
                                                .filter(
                                                        pp ->
                                                                pp.getMethodInfo()
                                                                        .equals(p.getMethodInfo()))
                                                .allMatch(pp -> pp.getFound() == null))
                .map(DiffInfo::getMethodInfo)
                .distinct()
                .toList();
    }

    @SuppressWarnings("PMD.AvoidInstantiatingObjectsInLoops")
    private List<MethodInfo> identifyChangedMethods(
            List<DiffInfo> currentDiffInfo, List<DiffInfo> previousDiffInfo) {
        // groupingBy throws NullPointerException if any entry's MethodInfo is null.
        Map<MethodInfo, List<DiffInfo>> diffCurrentGroupedByMethod =
                currentDiffInfo.stream().collect(Collectors.groupingBy(DiffInfo::getMethodInfo));
        Map<MethodInfo, List<DiffInfo>> diffPreviousGroupedByMethod =
                previousDiffInfo.stream().collect(Collectors.groupingBy(DiffInfo::getMethodInfo));

        List<MethodInfo> methodWithChangesInNumberOfPaths =
                diffCurrentGroupedByMethod.entrySet().stream()
                        .map(
                                dg -> {
                                    // Gathers the distinct previous methods that this method's
                                    // linked paths point to.
                                    List<MethodInfo> oldMethods =
                                            dg.getValue().stream()
                                                    .filter(dgv -> dgv.getFound() != null)
                                                    .map(
                                                            dgv ->
                                                                    dgv.getFound()
                                                                            .getMethodInfo())
                                                    .distinct()
                                                    .toList();
                                    // With no links, or links into two or more previous methods,
                                    // the count check is skipped. Such a method can still be
                                    // flagged through changed inputs below.
                                    if (oldMethods.size() != 1) {
                                        return null;
                                    }
                                    var oldMethod = oldMethods.get(0);

                                    List<DiffInfo> pd = diffPreviousGroupedByMethod.get(oldMethod);
                                    // Example: a current method has three paths, two linked to
                                    // previous method M, which had two entries. Then 3 != 2 and it
                                    // is flagged, provided some entry of M also carries found. If
                                    // M is absent from the previous grouping, pd is null and
                                    // nothing is flagged.
                                    boolean changeInNumberOfPaths =
                                            pd != null
                                                    && dg.getValue().size() != pd.size()
                                                    && pd.stream()
                                                            .anyMatch(dp -> dp.getFound() != null);

                                    return changeInNumberOfPaths ? dg.getKey() : null;
                                })
                        .filter(Objects::nonNull)
                        .toList();

        // Adds each method that owns at least one updated path, keeping the first entry per
        // method.
        List<MethodInfo> methodsWithChangesInputParameters =
                getUpdatedDiffInfoStream(currentDiffInfo, previousDiffInfo)
                        .filter(CollectionsUtil.distinctByKeys(DiffInfo::getMethodInfo))
                        .map(DiffInfo::getMethodInfo)
                        .toList();

        // A method can appear in both lists, so distinct leaves one copy.
        return CollectionsUtil.joinLists(methodsWithChangesInputParameters, methodWithChangesInNumberOfPaths)
                .stream()
                .distinct()
                .toList();
    }

    // Only linked entries of same methods are reported, so unlinked paths of those methods are
    // left out; distinct drops equal PathDiffInfo values.
    private List<PathDiffInfo> identifySamePaths(
            List<DiffInfo> currentDiffInfo, List<MethodInfo> sameMethods) {
        return currentDiffInfo.stream()
                .filter(c -> c.getFound() != null && sameMethods.contains(c.getMethodInfo()))
                .map(this::buildPathDiffInfo)
                .distinct()
                .toList();
    }

    // Uses the same update test as identifyChangedMethods but deduplicates by method and path,
    // giving one result per changed path instead of per method.
    private List<PathDiffInfo> identifyUpdatedPaths(
            List<DiffInfo> currentDiffInfo, List<DiffInfo> previousDiffInfo) {
        return getUpdatedDiffInfoStream(currentDiffInfo, previousDiffInfo)
                .filter(CollectionsUtil.distinctByKeys(DiffInfo::getMethodInfo, DiffInfo::getPath))
                .map(this::buildPathDiffInfo)
                .toList();
    }

    @NotNull
    @SuppressWarnings({"checkstyle:ReturnCount", "checkstyle:CyclomaticComplexity"})
    private static Stream<DiffInfo> getUpdatedDiffInfoStream(
            List<DiffInfo> currentDiffInfo, List<DiffInfo> previousDiffInfo) {
        return currentDiffInfo.stream()
                .filter(
                        c -> {
                            // An unlinked entry has no previous path to compare against, so it
                            // never counts as updated.
                            if (c.getFound() == null) {
                                return false;
                            }

                            PathInputParameters currentPath = c.getPath();
                            // The previous entry is found by path name alone, across all methods,
                            // taking the first match. If none has the linked name, orElseThrow
                            // raises NoSuchElementException and identify fails.
                            PathInputParameters previousPath =
                                    previousDiffInfo.stream()
                                            .filter(
                                                    pp ->
                                                            pp.getPath()
                                                                    .getTestPathName()
                                                                    .equals(
                                                                            c.getFound()
                                                                                    .getPathName()))
                                            .findFirst()
                                            .orElseThrow()
                                            .getPath();

                            List<InputParameter> previousInputParameters =
                                    previousPath.getInputParametersWithoutConstructor();
                            List<InputParameter> currentInputParameters =
                                    currentPath.getInputParametersWithoutConstructor();
                            NewInstanceContent previousContent =
                                    previousPath.getConstructorContent();
                            NewInstanceContent newContent = currentPath.getConstructorContent();

                            // Constructor arguments are compared only when both paths have
                            // constructor content; if either side is null, the constructor counts
                            // as unchanged.
                            var constructorIsDifferent = false;
                            if (previousContent != null && newContent != null) {
                                constructorIsDifferent =
                                        !CompatibilityChecker.parametersAreDiffCompatible(
                                                previousContent.getParameters(),
                                                newContent.getParameters(),
                                                true);
                            }
                            // previousPath was chosen by the linked name, so the last test is true
                            // when the current path's name differs from the name it was linked to.
                            // A renamed path therefore counts as updated even when its inputs are
                            // identical.
                            return !CompatibilityChecker.inputsAreDiffCompatible(
                                            currentInputParameters,
                                            previousInputParameters,
                                            true)
                                    || constructorIsDifferent
                                    || !Objects.equals(
                                            previousPath.getTestPathName(),
                                            currentPath.getTestPathName());
                        });
    }

    private List<PathDiffInfo> identifyDeletedPaths(
            List<DiffInfo> currentDiffInfo,
            List<DiffInfo> previousDiffInfo,
            List<MethodInfo> deletedMethods) {
        // A previous path is deleted when it is unlinked, not analyzed and no current path of its
        // method covers its inputs, or when its whole method was deleted. getAnalyzed is unboxed
        // here and starts false in the DiffInfo constructor.
        return previousDiffInfo.stream()
                .filter(
                        pv ->
                                (pv.getFound() == null
                                                && !pv.getAnalyzed()
                                                && pathHaveNewParameters(pv, currentDiffInfo))
                                        || deletedMethods.contains(pv.getMethodInfo()))
                .filter(CollectionsUtil.distinctByKeys(DiffInfo::getMethodInfo, DiffInfo::getPath))
                .map(this::buildPathDiffInfo)
                .toList();
    }

    // Returns true when no reference entry of the same method has inputs that include all of this
    // path's inputs. Example: previous inputs {a, b} are covered by a current path with {a, b, c},
    // so the path is not reported deleted, but a current path with only {a} does not cover them.
    // Containment relies on InputParameter equals and hashCode through the HashSet.
    private boolean pathHaveNewParameters(DiffInfo current, List<DiffInfo> reference) {
        return reference.stream()
                .noneMatch(
                        pp ->
                                pp.getMethodInfo().equals(current.getMethodInfo())
                                        && new HashSet<>(pp.getPath().getInputParameters())
                                                .containsAll(current.getPath().getInputParameters()));
    }

    private List<PathDiffInfo> identifyPathsAddedToPreviousExistentMethod(
            List<DiffInfo> currentDiffInfo,
            List<DiffInfo> previousDiffInfo,
            List<MethodInfo> updatedMethods) {
        // Candidates are unlinked current paths of changed methods, one per method and path.
        List<DiffInfo> notAnalyzedPaths =
                currentDiffInfo.stream()
                        .filter(it -> it.getFound() == null)
                        .filter(it -> updatedMethods.contains(it.getMethodInfo()))
                        .filter(CollectionsUtil.distinctByKeys(DiffInfo::getMethodInfo, DiffInfo::getPath))
                        .toList();

        // A candidate counts as added only when no previous entry has both the same MethodInfo and
        // the same path name. A same-named path that merely lost its link is therefore skipped.
        return notAnalyzedPaths.stream()
                .filter(
                        rc ->
                                previousDiffInfo.stream()
                                        .noneMatch(
                                                pp ->
                                                        Objects.equals(rc.getMethodInfo(), pp.getMethodInfo())
                                                                && Objects.equals(
                                                                        rc.getPath()
                                                                                .getTestPathName(),
                                                                        pp.getPath()
                                                                                .getTestPathName())))
                .map(this::buildPathDiffInfo)
                .toList();
    }

    private PathDiffInfo buildPathDiffInfo(DiffInfo info) {
        // A linked entry pairs the previous method and path name with the current ones.
        if (info.getFound() != null) {
            return new PathDiffInfo(
                    info.getFound().getMethodInfo(),
                    info.getFound().getPathName(),
                    info.getMethodInfo(),
                    info.getPath().getTestPathName());
        }

        // An unlinked entry carries only its own method and path name, as for added paths here and
        // for deleted previous paths.
        return new PathDiffInfo(info.getMethodInfo(), info.getPath().getTestPathName());
    }
}
