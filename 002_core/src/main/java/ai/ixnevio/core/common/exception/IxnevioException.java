package ai.ixnevio.core.common.exception;

/**
 * Wrapper class for handled exceptions in the application
 */
public class IxnevioException extends RuntimeException {
    /**
     * Constructs a new IxnevioException with the specified detail message.
     *
     * @param message the detail message describing the exception.
     */
    public IxnevioException(String message) {
        super(message);
    }
}
