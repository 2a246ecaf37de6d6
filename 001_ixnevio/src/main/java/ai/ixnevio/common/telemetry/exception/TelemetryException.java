/*
 * Checked telemetry exception carrying only a caller-supplied message, no cause.
 */
package ai.ixnevio.common.telemetry.exception;

public class TelemetryException extends Exception {

    public TelemetryException(String message) {
        super(message);
    }
}
