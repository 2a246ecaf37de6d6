/*
 * Turns metric readings into MetricData records and hands them, along with the metric's labels, to
 * a MetricDataProcessor for queueing. The static increment and gauge calls build a CUMULATIVE or
 * GAUGE record with an int64 value, and queue then creates the shared instance if needed. The
 * instance takes its writer from TelemetryService when it is created. Before init, or with metrics
 * disabled, that writer is a NoUpWriter, so TelemetryService.init later passes the real writer in
 * through setMessageWriter.
 */
package ai.ixnevio.common.telemetry.service;

import ai.ixnevio.common.telemetry.metric.TelemetryMetric;
import ai.ixnevio.common.telemetry.model.MetricData;
import ai.ixnevio.common.telemetry.model.MetricKind;
import ai.ixnevio.common.telemetry.model.TypedValue;
import ai.ixnevio.common.telemetry.persistance.MessageWriter;
import ai.ixnevio.common.telemetry.queue.MetricDataProcessor;
import ai.ixnevio.common.telemetry.queue.TelemetryMessageProcessor;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class TelemetryMetricClient {

    private static TelemetryMetricClient instance = null;
    private final TelemetryMessageProcessor<MetricData> messageProcessor;

    private TelemetryMetricClient(MessageWriter messageWriter) {
        this.messageProcessor = new MetricDataProcessor(messageWriter);
    }

    /**
     * Passes the writer on to the processor, so records queued after this call use the new writer.
     */
    public void setMessageWriter(MessageWriter messageWriter) {
        this.messageProcessor.setMessageWriter(messageWriter);
    }

    /**
     * The method is synchronized, so concurrent first calls still create only one instance and one
     * processor.
     */
    public static synchronized TelemetryMetricClient getInstance() {
        if (instance == null) {
            MessageWriter messageWriter = TelemetryService.getWriterForMetrics();
            instance = new TelemetryMetricClient(messageWriter);
        }
        return instance;
    }

    public static void increment(final TelemetryMetric metric) {
        // A plain increment counts one event.
        increment(metric, 1);
    }

    public static void increment(final TelemetryMetric reference,
                                 int value) {
        MetricData metricData = MetricData.newBuilder()
                .setName(reference.getName())
                .setMetricKind(MetricKind.CUMULATIVE)
                .setValue(TypedValue.newBuilder().setInt64Value(value).build())
                .build();

        queue(reference, metricData);
    }

    public static void gauge(final TelemetryMetric reference,
                             final long value) {
        MetricData metricData = MetricData.newBuilder()
                .setName(reference.getName())
                .setMetricKind(MetricKind.GAUGE)
                .setValue(TypedValue.newBuilder().setInt64Value(value).build())
                .build();

        queue(reference, metricData);
    }

    private static void queue(final TelemetryMetric reference, MetricData metricData) {
        // Called for its side effect: it makes sure instance is non-null before the field is read
        // on the next line.
        getInstance();
        instance.messageProcessor.buildAndQueue(metricData, reference.getLabels());
    }

}
