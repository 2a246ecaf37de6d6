/*
 * Telemetry logging contract: five fixed-severity shortcuts plus log, which takes any Severity and
 * a label map that may be null.
 */
package ai.ixnevio.common.telemetry.messenger;

import ai.ixnevio.common.telemetry.model.Severity;

import java.util.Map;

public interface TelemetryLogger {

    void error(String message);

    void warn(String message);

    void info(String message);

    void critical(String message);

    void debug(String message);

    void log(Severity severity, String message, Map<String, String> labels);
}
