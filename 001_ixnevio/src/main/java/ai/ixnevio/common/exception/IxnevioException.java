/*
 * Unchecked exception with a message, optionally wrapping the exception that caused it.
 */
package ai.ixnevio.common.exception;

public class IxnevioException extends RuntimeException {
    public IxnevioException(String message) {
        super(message);
    }
    public IxnevioException(String message, Exception e) {
        super(message, e);
    }
}
