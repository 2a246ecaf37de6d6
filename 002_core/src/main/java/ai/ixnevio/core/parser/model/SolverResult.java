/*
 * Holds the outcome of solving a path's constraints: whether values were solved, the constraint
 * text, whether constraints were added for a second check, and whether a loop stayed unfixed.
 */
package ai.ixnevio.core.parser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;

public class SolverResult {

    @Getter
    private boolean valuesSolved;

    /**
     * Left out of the JSON when null or empty.
     */
    @Getter
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final String solverConstraints;

    @Getter
    private final boolean constraintsAddedForSecondCheck;

    /**
     * Defaults to false and is changed only through its setter.
     */
    @Getter
    private boolean hadLoopNotFixed;

    public SolverResult(boolean valuesSolved, String solverConstraints, boolean constraintsAddedForSecondCheck) {
        this.valuesSolved = valuesSolved;
        this.solverConstraints = solverConstraints;
        this.constraintsAddedForSecondCheck = constraintsAddedForSecondCheck;
    }

    public void setValuesSolved(boolean valuesSolved) {
        this.valuesSolved = valuesSolved;
    }

    public void setHadLoopNotFixed(boolean hadLoopNotFixed) {
        this.hadLoopNotFixed = hadLoopNotFixed;
    }
}
