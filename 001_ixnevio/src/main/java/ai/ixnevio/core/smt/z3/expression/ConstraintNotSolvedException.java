/*
 * Unchecked exception carrying a message for a constraint left unsolved.
 */
package ai.ixnevio.core.smt.z3.expression;

public class ConstraintNotSolvedException extends RuntimeException {
    public ConstraintNotSolvedException(String message) {
        super(message);
    }
}
