/*
 * Matches the test paths of a new set of test input parameters against those of a previous set, so
 * each current path either gets a counterpart or stays new. analyze wraps every path of both sides
 * in a DiffInfo and pairs paths of methods whose MethodInfo is equal on both sides. It then pairs
 * methods present on only one side by how many input parameters they share, and runs the same path
 * matching on those pairs. Path matching runs three passes in order (equal path name, compatible
 * inputs and constructor, then a similarity score), and each pass skips DiffInfos whose found
 * field an earlier pass set. The found and analyzed marks left on the DiffInfo objects are the
 * state DiffIdentifier reads to build the DiffResult.
 */
package ai.ixnevio.core.input.diff;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.MethodInfo;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.equals.CompatibilityChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Holds no state of its own besides the logger; every match is recorded on the DiffInfo objects
 * created inside each analyze call.
 */
@Slf4j
public class TestInputParametersDiffAnalyzer {

    public DiffResult analyze(TestInputParameters newParameters, TestInputParameters previousParameters) {
        TestInputParameters result = newParameters.copy();
        List<DiffInfo> currentDiffInfo = DiffInfo.createFrom(result);
        List<DiffInfo> previousDiffInfo = DiffInfo.createFrom(previousParameters);

        analyzeMethodsSameSignature(currentDiffInfo, previousDiffInfo);
        analyzeDetachedMethods(currentDiffInfo, previousDiffInfo);

        return (new DiffIdentifier()).identify(currentDiffInfo, previousDiffInfo);
    }

    // analyze method that have same signature
    private void analyzeMethodsSameSignature(List<DiffInfo> currentDiffInfo, List<DiffInfo> previousDiffInfo) {
        // The two filters are symmetric, so every key of the current grouping also exists in the
        // previous grouping and get() below never returns null.
        List<DiffInfo> currentMethodStillExisting = currentDiffInfo.stream()
                .filter(nr -> previousDiffInfo.stream().anyMatch(pr -> nr.getMethodInfo().equals(pr.getMethodInfo())))
                .toList();
        List<DiffInfo> previousMethodStillExisting = previousDiffInfo.stream()
                .filter(nr -> currentDiffInfo.stream().anyMatch(pr -> nr.getMethodInfo().equals(pr.getMethodInfo())))
                .toList();

        Map<MethodInfo, List<DiffInfo>> diffGroupedByMethod = currentMethodStillExisting.stream()
                .collect(Collectors.groupingBy(DiffInfo::getMethodInfo));
        Map<MethodInfo, List<DiffInfo>> previousDiffGroupedByMethod = previousMethodStillExisting.stream()
                .collect(Collectors.groupingBy(DiffInfo::getMethodInfo));

        diffGroupedByMethod.forEach((method, ri) -> {
            List<DiffInfo> previous = previousDiffGroupedByMethod.get(method);
            analyzeMethod(ri, previous);
        });
    }

    // analyze method that do not have a previous that exact same signature
    private void analyzeDetachedMethods(List<DiffInfo> currentDiffInfo, List<DiffInfo> previousDiffInfo) {
        // methods that only exist in the current results
        Map<MethodInfo, List<DiffInfo>> currentDiffGroupedByMethod = currentDiffInfo.stream()
                .filter(nr -> previousDiffInfo.stream().noneMatch(pr -> nr.getMethodInfo().equals(pr.getMethodInfo())))
                .collect(Collectors.groupingBy(DiffInfo::getMethodInfo));
        // methods that do not exist anymore
        Map<MethodInfo, List<DiffInfo>> previousDiffGroupedByMethod = previousDiffInfo.stream()
                .filter(nr -> currentDiffInfo.stream().noneMatch(pr -> nr.getMethodInfo().equals(pr.getMethodInfo())))
                .collect(Collectors.groupingBy(DiffInfo::getMethodInfo));

        // findSimilarMethods returns null for combinations dropped because one of their methods
        // was already paired, so those are removed here; current methods left without a pair are
        // never analyzed and keep found unset.
        List<ImmutablePair<MethodInfo, MethodInfo>> methods = findSimilarMethods(currentDiffGroupedByMethod,
                previousDiffGroupedByMethod)
                .stream().filter(Objects::nonNull)
                .filter(p -> p.right != null)
                .toList();
        methods.forEach(method -> analyzeMethod(currentDiffGroupedByMethod.get(method.getLeft()),
                previousDiffGroupedByMethod.get(method.getRight())));
    }

    // Function to find similar methods based on inputs
    private List<ImmutablePair<MethodInfo, MethodInfo>> findSimilarMethods(
            Map<MethodInfo, List<DiffInfo>> currentGroupedByMethod,
            Map<MethodInfo, List<DiffInfo>> previousGroupedByMethod) {
        // Scores every current/previous method combination by the number of matching input
        // parameters summed over all their paths, then pairs greedily from the highest score down.
        List<Triple<MethodInfo, MethodInfo, Integer>> matches = new LinkedList<>();

        // Compare group A with group B
        currentGroupedByMethod.forEach((currentMethod, currentDiff) -> {
            previousGroupedByMethod.forEach((previousMethod, previousDiff) -> {
                List<InputParameter> currentInputParameter = currentDiff.stream()
                        .map(c -> c.getPath().getInputParameters()).flatMap(Collection::stream).toList();
                List<InputParameter> previousInputParameter = previousDiff.stream()
                        .map(c -> c.getPath().getInputParameters()).flatMap(Collection::stream).toList();

                int numberMatches = numberOfMatchesBetweenInputParameters(currentInputParameter, previousInputParameter);
                matches.add(new ImmutableTriple<>(currentMethod, previousMethod, numberMatches));
            });
        });
        // Example: with current A, B and previous X scoring A-X 3 and B-X 1, A-X is kept and B-X
        // becomes null because X is taken; a combination scoring 0 is still paired if both methods
        // are free.
        List<Triple<MethodInfo, MethodInfo, Integer>> sortedMatches = matches.stream()
                .sorted((o1, o2) -> Integer.compare(o2.getRight(), o1.getRight())).toList();
        Set<MethodInfo> currentAlreadyProcessed = new HashSet<>();
        Set<MethodInfo> previousAlreadyProcessed = new HashSet<>();
        return sortedMatches.stream().map(match -> {
            if (currentAlreadyProcessed.contains(match.getLeft())
                    || previousAlreadyProcessed.contains(match.getMiddle())) {
                return null;
            } else {
                currentAlreadyProcessed.add(match.getLeft());
                ImmutablePair<MethodInfo, MethodInfo> result = new ImmutablePair<>(match.getLeft(), match.getMiddle());
                previousAlreadyProcessed.add(match.getMiddle());
                return result;
            }
        }).toList();
    }

    /**
     * Each pass only touches DiffInfos still without a found mark, so an equal name beats
     * compatibility, which beats the score; the scoring pass gets only unmatched paths of both
     * sides and is skipped when every current path is matched.
     */
    private void analyzeMethod(List<DiffInfo> current, List<DiffInfo> previous) {
        analyzePathsWithSameName(current, previous);
        analyzePathsCompatible(current, previous);
        if (current.stream().anyMatch(c -> c.getFound() == null)) {
            List<DiffInfo> currentNotConciliated = current.stream().filter(c -> c.getFound() == null).toList();
            List<DiffInfo> previousNotConciliated = previous.stream().filter(c -> c.getFound() == null).toList();
            analyzePathsDistinct(currentNotConciliated, previousNotConciliated);
        }
    }

    private void analyzePathsWithSameName(List<DiffInfo> current, List<DiffInfo> previous) {
        current.forEach(c -> previous.forEach(p -> {
            // Skipping found entries keeps each previous path paired with at most one current
            // path, the first in list order with the same name.
            if (c.getFound() != null || p.getFound() != null) return;
            if (c.getPath().getTestPathName().equals(p.getPath().getTestPathName())) {
                markPathsAsFound(c, p);
            }
        }));
    }

    private void analyzePathsCompatible(List<DiffInfo> current, List<DiffInfo> previous) {
        current.forEach(c -> previous.forEach(p -> {
            if (c.getFound() != null || p.getFound() != null) return;
            NewInstanceContent previousContent = p.getPath().getConstructorContent();
            NewInstanceContent currentContent = c.getPath().getConstructorContent();
            // Same first-come pairing as the name pass; both the inputs other than the constructor
            // and the constructor contents must be compatible.
            if (CompatibilityChecker.inputsAreDiffCompatible(c.getPath().getInputParametersWithoutConstructor(),
                    p.getPath().getInputParametersWithoutConstructor(), false) &&
                    CompatibilityChecker.contentsAreDiffCompatible(previousContent, currentContent, false)) {
                markPathsAsFound(c, p);
            }
        }));
    }

    private void markPathsAsFound(DiffInfo c, DiffInfo p) {
        log.debug("Marking paths as compatible: {} and {}", c.getPath().getTestPathName(),
                p.getPath().getTestPathName());
        // Each side records the other's method and path name, so the pairing can be read from
        // either list.
        p.setFound(new PathMatchInfo(c.getMethodInfo(), c.getPath().getTestPathName()));
        c.setFound(new PathMatchInfo(p.getMethodInfo(), p.getPath().getTestPathName()));
    }

    // Each current test has its corresponding previous comparable only by distinct
    // paths
    private void analyzePathsDistinct(List<DiffInfo> current, List<DiffInfo> previous) {
        List<ImmutablePair<DiffInfo, Double[]>> currentPathMatchIndex = buildComparisonPathIndex(current, previous);
        // At most previous.size() current paths are processed, highest best score first; the rest
        // keep found null. The bound also keeps analyzePath off an empty score list, where
        // Collections.max would throw.
        for (int i = 0; i < currentPathMatchIndex.size() && i < previous.size(); i++) {
            int currentIndex = -1;
            for (int j = 0; j < current.size(); j++) {
                DiffInfo info = current.get(j);
                // The index list is sorted, so the same DiffInfo object is looked up by reference
                // in current.
                if (info == currentPathMatchIndex.get(i).left) {
                    currentIndex = j;
                }
            }
            // Copied into a mutable list because analyzePath overwrites used scores with -1.
            List<Double> indexes = new ArrayList<>(Arrays.stream(currentPathMatchIndex.get(i).right).toList());
            analyzePath(current.get(currentIndex), previous, indexes);
        }
    }

    private void analyzePath(DiffInfo current, List<DiffInfo> previous, List<Double> indexes) {
        boolean previousAlreadyConciliated;
        // A previous path already claimed by an earlier current path is scored -1 and the loop
        // tries the next best; each round sets one score to -1, so the loop ends once a free path
        // is paired or the best score drops to 0 or below.
        do {
            // indexOf returns the first position of the maximum, so ties go to the earlier
            // previous path. Example: scores [2.0, 4.0, 0.5] with previous[1] taken become [2.0,
            // -1.0, 0.5], and previous[0] is paired.
            int previousMaxIndex = indexes.indexOf(Collections.max(indexes));
            Double maxPreviousIndex = indexes.get(previousMaxIndex);
            DiffInfo maxPrevious = previous.get(previousMaxIndex);
            boolean isPreviousFound = maxPrevious.getFound() != null;
            // A best score of 0 or less means no compatible input with any free previous path, so
            // the current path counts as new.
            if (maxPreviousIndex <= 0) {
                current.setAnalyzed(true);
                current.setFound(null); // new test, remove the tag
                return;
            }
            if (!isPreviousFound) {
                log.debug("Marking paths as equals: {}{})",
                        current.getPath().getTestPathName(), maxPrevious.getPath().getTestPathName());
                indexes.set(previousMaxIndex, -1.0);
                maxPrevious.setAnalyzed(true);
                current.setAnalyzed(true);
                maxPrevious.setFound(
                        new PathMatchInfo(current.getMethodInfo(), current.getPath().getTestPathName()));
                current.setFound(new PathMatchInfo(maxPrevious.getMethodInfo(),
                        maxPrevious.getPath().getTestPathName()));
            } else {
                indexes.set(previousMaxIndex, -1.0);
            }
            previousAlreadyConciliated = isPreviousFound;
        } while (previousAlreadyConciliated);
    }

    private List<ImmutablePair<DiffInfo, Double[]>> buildComparisonPathIndex(List<DiffInfo> current,
                                                                             List<DiffInfo> previous) {
        List<ImmutablePair<DiffInfo, Double[]>> currentPathMatchIndex = new ArrayList<>(
                calculateMatchIndexBetweenPaths(current, previous));
        // Every array has length previous.size(), so the empty check only matters when previous is
        // empty, where the order stays unchanged.
        currentPathMatchIndex.sort((o1, o2) -> {
            //按照与已有用例路径的最大相似度从大到小排序
            if (o1.right.length > 0 && o2.right.length > 0) {
                double o1Max = Collections.max(Arrays.asList(o1.right));
                double o2Max = Collections.max(Arrays.asList(o2.right));
                return Double.compare(o2Max, o1Max);
            }
            return 0;
        });
        return currentPathMatchIndex;
    }

    private List<ImmutablePair<DiffInfo, Double[]>> calculateMatchIndexBetweenPaths(List<DiffInfo> current,
                                                                                    List<DiffInfo> previous) {
        // One row per current path, one score per previous path in previous's order, so array
        // positions line up with indexes into previous in analyzePath.
        return current.stream().map(c -> new ImmutablePair<>(c,
                previous.stream().map(p -> calculateMatchIndex(c, p)).toArray(Double[]::new))).toList();
    }

    private double calculateMatchIndex(DiffInfo c, DiffInfo p) {
        // A DiffInfo equal to the previous one gets Double.MAX_VALUE, ranking it above any
        // computed score.
        if (c.equals(p)) {
            return Double.MAX_VALUE;
        }
        List<InputParameter> previousInputParameters = p.getPath().getInputParameters();
        List<InputParameter> currentInputParameters = c.getPath().getInputParameters();
        int numberOfMatches = numberOfMatchesBetweenInputParameters(currentInputParameters, previousInputParameters);
        //计算方法：相似度 = 匹配数 * （匹配数/当前测试用例的参数总数）
        double parametersRadio = currentInputParameters.isEmpty() ? 0
                : (double) numberOfMatches / currentInputParameters.size();
        // Example: 4 current inputs with 2 matches give 2 * 0.5 = 1.0, all 4 matching give 4 * 1.0
        // = 4.0; no current inputs or no matches give 0, which analyzePath treats as no
        // counterpart.
        return numberOfMatches * parametersRadio;
    }

    private int numberOfMatchesBetweenInputParameters(List<InputParameter> currentInputParameters,
                                                      List<InputParameter> previousInputParameters) {
        // Counts current inputs with at least one compatible previous input; one previous input
        // may serve several current ones, so the count ranges from 0 to
        // currentInputParameters.size(). Example: current [a, a] against previous [a] gives 2.
        int counter = 0;
        for (InputParameter c : currentInputParameters) {
            // if current input match with any previous input
            if (previousInputParameters.stream().anyMatch(p -> p.isDiffCompatibleWith(c, false))) {
                counter++;
            }
        }
        return counter;
    }

}
