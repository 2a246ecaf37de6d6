/*
 * Checked exception for telemetry HTTP failures, with a shared message constant for failed log
 * pushes.
 */
package ai.ixnevio.common.telemetry.exception;

public class HttpCallInitException extends Exception {

    public static final String FAILED_TO_PUSH_LOGS_ERROR = "Failed to send logs via HTTP";

    public HttpCallInitException(String message) {
        super(message);
    }
}
