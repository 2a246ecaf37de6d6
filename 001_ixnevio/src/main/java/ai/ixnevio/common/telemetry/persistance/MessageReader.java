/*
 * Source of queued TelemetryData for the processing task: it reads, counts and skips.
 */
package ai.ixnevio.common.telemetry.persistance;

import ai.ixnevio.common.telemetry.model.TelemetryData;

public interface MessageReader {
    TelemetryData readMessage();

    long numberOfMessagesAvailable();

    boolean isNewMessageAvailable();

    void jumpToEnd();
}
