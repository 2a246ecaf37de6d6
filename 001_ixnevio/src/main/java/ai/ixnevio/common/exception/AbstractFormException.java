/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package ai.ixnevio.common.exception;

public class AbstractFormException extends RuntimeException {
    public AbstractFormException(String message) {
        super(message);
    }
}
