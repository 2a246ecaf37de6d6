/*
 * A plain holder for the result of solving: whether values were solved, the constraint text,
 * whether constraints were added for a second check, and a failure reason with its source code,
 * line number and details. The constructor sets every field once. Only hadLoopNotFixed is not
 * final and can change afterwards.
 */
package ai.ixnevio.core.parser.model;

import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
public class SolverResult {
    @Getter
    final boolean valuesSolved;
    final String solverConstraints;
    @Getter
    final boolean constraintsAddedForSecondCheck;
    /**
     * Its Lombok setter lets callers mark this flag after the result has been built.
     */
    @Setter
    @Getter
    boolean hadLoopNotFixed;

    @Getter
    final ExpressionCreatorFailureReasons firstFailureReason;
    @Getter
    final String sourceCodeFirstFailureReason;
    /**
     * A boxed Integer rather than an int, so the constructor can accept null here.
     */
    @Getter
    final Integer lineNumberFirstFailureReason;
    @Getter
    final String detailsFirstFailureReason;

    public SolverResult(boolean valuesSolved, String solverConstraints, boolean constraintsAddedForSecondCheck,
                        ExpressionCreatorFailureReasons firstFailureReason, String sourceCodeFirstFailureReason,
                        Integer lineNumberFirstFailureReason, String detailsFirstFailureReason) {
        this.valuesSolved = valuesSolved;
        this.solverConstraints = solverConstraints;
        this.constraintsAddedForSecondCheck = constraintsAddedForSecondCheck;
        this.firstFailureReason = firstFailureReason;
        this.sourceCodeFirstFailureReason = sourceCodeFirstFailureReason;
        this.lineNumberFirstFailureReason = lineNumberFirstFailureReason;
        this.detailsFirstFailureReason = detailsFirstFailureReason;
    }

    /**
     * Lombok generates no getter for solverConstraints, so this one is written by hand. NON_EMPTY
     * makes Jackson leave the constraints out of the JSON when they are null or an empty string.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getSolverConstraints() {
        return solverConstraints;
    }
}
