/*
 * Lombok-built metric; labels are added pair by pair or as a map, and equality compares name and
 * labels.
 */
package ai.ixnevio.common.telemetry.metric;

import java.util.Map;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Singular;

@Getter
@EqualsAndHashCode
@Builder
public class Metric implements TelemetryMetric{
    private final String name;
    @Singular
    private final Map<String, String> labels;
}
