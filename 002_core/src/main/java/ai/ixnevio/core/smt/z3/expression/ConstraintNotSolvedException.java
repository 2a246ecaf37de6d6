package ai.ixnevio.core.smt.z3.expression;

/**
 * Thrown when a constraint cannot be solved.
 */
public class ConstraintNotSolvedException extends RuntimeException {
  /**
   * Unchecked, so callers need not declare it; the message is its only detail.
   */
  public ConstraintNotSolvedException(String message) {
    super(message);
  }
}
