/*
 * Template for queueing telemetry: buildAndQueue asks the subclass's buildData for a builder
 * holding the payload and event type. It then stamps the current time, merges caller labels with
 * machine_id and plugin_version, and hands the built message to the MessageWriter. The writer can
 * be replaced through the setter after construction, so each call uses whichever writer is set at
 * that moment.
 */
package ai.ixnevio.common.telemetry.queue;

import ai.ixnevio.common.http.InternetConnectionUtil;
import ai.ixnevio.common.telemetry.model.TelemetryData;
import ai.ixnevio.common.telemetry.persistance.MessageWriter;
import ai.ixnevio.common.telemetry.service.TelemetryService;

import com.google.protobuf.Timestamp;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

public abstract class TelemetryMessageProcessor<T> {

    @Setter
    private MessageWriter messageWriter;

    protected TelemetryMessageProcessor(MessageWriter messageWriter) {
        this.messageWriter = messageWriter;
    }

    public void buildAndQueue(T data, Map<String, String> labels) {
        TelemetryData.Builder telemetryDataBuilder = buildData(data);

        Instant now = Instant.now();
        // Instant splits into epoch seconds and a nanosecond part from 0 to 999,999,999, matching
        // the two fields of a protobuf Timestamp.
        Timestamp timestamp =
                Timestamp.newBuilder()
                        .setSeconds(now.getEpochSecond())
                        .setNanos(now.getNano())
                        .build();

        // Copying into a new map lets a null labels argument work and leaves the caller's map
        // untouched.
        final Map<String, String> labelsMap = new HashMap<>();
        if (labels != null) {
            labelsMap.putAll(labels);
        }

        // machine_id and plugin_version are put after the caller labels, so they override caller
        // values under those keys. A null address becomes an empty string, and inner spaces become
        // dashes, so "aa bb" turns into "aa-bb".
        labelsMap.put("machine_id", StringUtils.stripToEmpty(
               InternetConnectionUtil.generateMacAddressForLocalHost())
               .replace(" ", "-"));

        labelsMap.put("plugin_version", TelemetryService.getPluginVersion());

        telemetryDataBuilder
                .putAllLabel(labelsMap)
                .setTimeStamp(timestamp);

        messageWriter.writeMessage(telemetryDataBuilder.build());
    }

    protected abstract TelemetryData.Builder buildData(T data);
}
