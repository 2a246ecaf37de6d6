/*
 * Merges a previous version of a path's input parameters into the current one. If the old version
 * is absent or equal, reconcile does nothing and reports success. If CompatibilityChecker finds
 * the whole lists compatible, each old parameter is copied onto the current one at the same index,
 * the disabled state, failure reason and prover flag are taken over, and the result is true.
 * Otherwise each old parameter is greedily paired with the first compatible current parameter not
 * yet used, and the result is false.
 */
package ai.ixnevio.core.extractor.input.parameter;

import ai.ixnevio.core.extractor.input.value.content.equals.CompatibilityChecker;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class InputParametersReconcile {

    private final ReconcileCopier copier = new ReconcileCopier();
    private final PathInputParameters currentPathInputParameters;
    private final PathInputParameters oldPathInputParameters;
    /**
     * Uses Lombok value equality, so a current parameter equal to one already copied is also
     * treated as used.
     */
    private final Set<InputParameter> copiedInputParameters;

    public InputParametersReconcile(PathInputParameters currentPathInputParameters, PathInputParameters oldPathInputParameters) {
        this.currentPathInputParameters = currentPathInputParameters;
        this.oldPathInputParameters = oldPathInputParameters;
        copiedInputParameters = new HashSet<>();
    }

    public boolean reconcile() {
        if (shouldSkipReconciliation()) {
            return true;
        }

        return copyCompatibleParameters();
    }

    private boolean shouldSkipReconciliation() {
        return oldPathInputParameters == null || currentPathInputParameters.equals(oldPathInputParameters);
    }

    private boolean copyCompatibleParameters() {
        List<InputParameter> currentInputParameters = currentPathInputParameters.getInputParameters();
        List<InputParameter> oldInputParameters = oldPathInputParameters.getInputParameters();

        boolean isFullyCompatible;
        if (areParametersDiffCompatible(currentInputParameters, oldInputParameters)) {
            copyAllParameters(currentInputParameters, oldInputParameters);
            isFullyCompatible = true;
            adjustCurrentPathInputParametersBasedOnOldPathInputParameters();
        } else {
            copyMatchingParametersIndividually(oldInputParameters);
            isFullyCompatible = false;
        }
        return isFullyCompatible;
    }

    private void adjustCurrentPathInputParametersBasedOnOldPathInputParameters() {
        currentPathInputParameters.setDisabled(oldPathInputParameters.isDisabled());
        currentPathInputParameters.setDisabledStatusUpdatedBy(oldPathInputParameters.getDisabledStatusUpdatedBy());
        currentPathInputParameters.setFailureReason(oldPathInputParameters.getFailureReason());
        currentPathInputParameters.setProblemWasSolvedByProver(oldPathInputParameters.isProblemWasSolvedByProver());
    }

    private boolean areParametersDiffCompatible(List<InputParameter> current, List<InputParameter> old) {
        return CompatibilityChecker.inputsAreDiffCompatible(current, old, false);
    }

    private void copyAllParameters(List<InputParameter> current, List<InputParameter> old) {
        for (int i = 0; i < current.size(); i++) {
            // Reads old at each index of current, so old needs at least as many entries as
            // current.
            copier.copy(old.get(i), current.get(i));
        }
    }

    private void copyMatchingParametersIndividually(List<InputParameter> oldInputParameters) {
        // Processes the old parameters in list order, so an earlier old parameter can take a
        // current match that a later one would also fit.
        oldInputParameters.forEach(this::copyMatchingParameter);
    }

    private void copyMatchingParameter(InputParameter oldInputParameter) {
        findFirstCompatibleParameter(oldInputParameter)
                .ifPresent(matchingParameter -> copyParameter(oldInputParameter, matchingParameter));
    }

    private Optional<InputParameter> findFirstCompatibleParameter(InputParameter oldInputParameter) {
        return currentPathInputParameters.getInputParameters().stream()
                .filter(this::isNotCopied)
                .filter(currentInputParameter -> oldInputParameter.isDiffCompatibleWith(currentInputParameter, false))
                .findFirst();
    }

    private boolean isNotCopied(InputParameter currentInputParameter) {
        return !copiedInputParameters.contains(currentInputParameter);
    }

    private void copyParameter(InputParameter oldInputParameter, InputParameter currentInputParameter) {
        copier.copy(oldInputParameter, currentInputParameter);
        copiedInputParameters.add(currentInputParameter);
    }
}
