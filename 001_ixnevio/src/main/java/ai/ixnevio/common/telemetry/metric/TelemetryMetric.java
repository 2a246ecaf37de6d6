/*
 * Read-only view of a metric: its name and string labels.
 */
package ai.ixnevio.common.telemetry.metric;

import java.util.Map;

public interface TelemetryMetric {

    String getName();

    Map<String, String> getLabels();
}
