package ai.ixnevio.core.common.exception;

/**
 * Wrapper class for IOExceptions thrown by the application
 */
public class IxnevioIOException extends RuntimeException {
    /**
     * Constructs a new IxnevioIOException with the specified cause.
     *
     * @param e the cause of the exception.
     */
    public IxnevioIOException(Throwable e) {
        super(e);
    }
}
