/*
 * MessageWriter that discards each message and only logs a short text form of it at debug level.
 */
package ai.ixnevio.common.telemetry.persistance;

import ai.ixnevio.common.telemetry.model.TelemetryData;

import com.google.protobuf.TextFormat;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class NoUpWriter implements MessageWriter {

    @Override
    public void writeMessage(TelemetryData message) { 
        log.debug("NoUp Message writer: {}", TextFormat.shortDebugString(message));
    }
}
