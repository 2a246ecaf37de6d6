package ai.ixnevio.core.common.exception;

/**
 * Exception class representing exceptions thrown by APIs
 *
 */
public class IxnevioBackendException extends IxnevioException {
    /**
     * Error code for the thrown exception
     */
    private final String errorCode;

    /**
     * Constructs a new IxnevioBackendException with the specified error code and detail message.
     *
     * @param errorCode The error code associated with the exception.
     * @param message   A human-readable description of the exception.
     */
    public IxnevioBackendException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Get the error code associated with this exception.
     *
     * @return The error code.
     */
    public String getErrorCode() {
        return errorCode;
    }
}
