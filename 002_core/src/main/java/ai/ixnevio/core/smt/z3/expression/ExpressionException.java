package ai.ixnevio.core.smt.z3.expression;

/**
 * Unchecked, so callers do not have to declare or catch it.
 */
public class ExpressionException extends RuntimeException {
    /**
     * Constructs a new expression exception with the specified detail message
     * 
     * @param message The detail message
     */
    public ExpressionException(String message) {
        super(message);
    }
}
