/*
 * Unchecked wrapper that lets a checked cause propagate undeclared.
 */
package ai.ixnevio.common.exception;

public class IxnevioIOException extends RuntimeException {
    public IxnevioIOException(Throwable cause) {
        super(cause);
    }
}
