/*
 * Sink that accepts one TelemetryData record at a time.
 */
package ai.ixnevio.common.telemetry.persistance;

import ai.ixnevio.common.telemetry.model.TelemetryData;

public interface MessageWriter {
    void writeMessage(TelemetryData message);
}
