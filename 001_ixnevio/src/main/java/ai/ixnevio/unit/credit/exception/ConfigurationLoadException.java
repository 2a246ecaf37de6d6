/*
 * Unchecked wrapper that keeps the underlying configuration-loading failure as its cause.
 */
package ai.ixnevio.unit.credit.exception;

public class ConfigurationLoadException extends RuntimeException {
    public ConfigurationLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
