/*
 * Unchecked exception carrying a message for an expression type that is not supported.
 */
package ai.ixnevio.core.smt.z3.expression;

public class ExpressionNotSupportedException extends RuntimeException {
    public ExpressionNotSupportedException(String message) {
        super(message);
    }
}
