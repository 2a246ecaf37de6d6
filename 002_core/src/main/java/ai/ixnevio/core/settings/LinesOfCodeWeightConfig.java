/*
 * Maps a weight to a priority with two inclusive thresholds: a weight up to low is LOW, up to mid
 * is MODERATE, and anything above is HIGH.
 */
package ai.ixnevio.core.settings;

import ai.ixnevio.core.parser.model.Priority;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@EqualsAndHashCode
@Getter
public class LinesOfCodeWeightConfig implements WeightConfig {
    private final int low;
    private final int mid;
    @Override
    public Priority getPriority(Integer weight) {
        // With low 20 and mid 50, a weight of 50 still gives MODERATE.
        if(weight <= low) {
            return Priority.LOW;
        } else if (weight <= getMid()) {
            return Priority.MODERATE;
        } else {
            return Priority.HIGH;
        }
    }

    public LinesOfCodeWeightConfig(int low, int mid) {
        this.low = low;
        this.mid = mid;
    }
}
