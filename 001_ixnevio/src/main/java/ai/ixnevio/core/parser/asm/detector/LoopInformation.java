/*
 * Holds one detected loop: the source lines of its first and last labels, plus the names of every
 * label in between.
 */
package ai.ixnevio.core.parser.asm.detector;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class LoopInformation {
    private final int lineStart;
    private final int lineEnd;
    /**
     * Label names run in instruction order from the jump target up to the backward jump.
     */
    private final List<String> labels;
}
