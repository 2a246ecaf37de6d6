/*
 * Unchecked exception that carries a message and its underlying cause.
 */
package ai.ixnevio.core.cli.credit.exception;

public class ConfigurationLoadException extends RuntimeException {

    public ConfigurationLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
