/*
 * Wraps a MetricData record as a METRIC telemetry event for the base class's buildAndQueue, which
 * adds the timestamp and shared labels and passes the message to the MessageWriter.
 */
package ai.ixnevio.common.telemetry.queue;

import ai.ixnevio.common.telemetry.model.EventType;
import ai.ixnevio.common.telemetry.model.MetricData;
import ai.ixnevio.common.telemetry.model.TelemetryData;
import ai.ixnevio.common.telemetry.persistance.MessageWriter;

public class MetricDataProcessor extends TelemetryMessageProcessor<MetricData> {

    public MetricDataProcessor(MessageWriter messageWriter) {
        super(messageWriter);
    }

    @Override
    protected TelemetryData.Builder buildData(MetricData metricData) {
        // The metric_name label comes from the record; a caller label with that key, merged later
        // by the base class, replaces it.
        return TelemetryData.newBuilder()
                .setMetricData(metricData)
                .setEventType(EventType.METRIC)
                .putLabel("metric_name", metricData.getName())
                ;
    }
}
