/*
 * Checked exception with a fixed message: the telemetry service must be initialized before loggers
 * or metric clients are used.
 */
package ai.ixnevio.common.telemetry.exception;

public class TelemetryIntializatonException extends Exception {

    private static final String ERROR_MESSAGE = "Telemetry Service is not configured correctly. " +
            "Telemetry Service has to be initialized before TelemetryLogger and TelemetryMetricClient usage.";
    public TelemetryIntializatonException() {
        super(ERROR_MESSAGE);
    }
}
