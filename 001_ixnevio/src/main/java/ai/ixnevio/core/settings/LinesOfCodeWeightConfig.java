/*
 * Ranks a method's priority by its line count against two inclusive thresholds.
 */
package ai.ixnevio.core.settings;

import ai.ixnevio.core.parser.model.Priority;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
public class LinesOfCodeWeightConfig implements WeightConfig {

    private final int low;
    private final int mid;

    @Override
    public Priority getPriority(Integer lineCount) {
        // With low 10 and mid 50, 10 lines gives LOW, 11 to 50 MODERATE and 51 HIGH; a null count
        // throws on unboxing.
        if (lineCount <= low) return Priority.LOW;
        else if (lineCount <= getMid()) return Priority.MODERATE;
        else return Priority.HIGH;
    }
}
