/*
 * Wraps a LogData record as a LOG telemetry event; the base class's buildAndQueue calls buildData,
 * then adds the timestamp and shared labels before writing.
 */
package ai.ixnevio.common.telemetry.queue;

import ai.ixnevio.common.telemetry.model.EventType;
import ai.ixnevio.common.telemetry.model.LogData;
import ai.ixnevio.common.telemetry.model.TelemetryData;
import ai.ixnevio.common.telemetry.persistance.MessageWriter;

public class LogDataProcessor extends TelemetryMessageProcessor<LogData> {

    public LogDataProcessor(MessageWriter messageWriter) {
        super(messageWriter);
    }
    @Override
    protected TelemetryData.Builder buildData(LogData data) {
        // The log_name label comes from the record, but a caller label of the same name, merged
        // later, replaces it.
        return TelemetryData.newBuilder()
                .setLogData(data)
                .setEventType(EventType.LOG)
                .putLabel("log_name", data.getName())
                ;
    }

}
