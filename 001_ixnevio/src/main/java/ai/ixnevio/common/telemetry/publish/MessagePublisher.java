/*
 * Sends batches of telemetry records and reports whether the remote endpoint is ready.
 */
package ai.ixnevio.common.telemetry.publish;

import ai.ixnevio.common.telemetry.model.TelemetryData;

import java.util.List;

public interface MessagePublisher {
    void publishMessages(List<TelemetryData> messages);

    boolean isChannelReady();
}
