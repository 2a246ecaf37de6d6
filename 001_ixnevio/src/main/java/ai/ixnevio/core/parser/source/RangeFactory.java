/*
 * Converts a JavaParser range into the project's own Range, mapping a null range to null.
 */
package ai.ixnevio.core.parser.source;

import lombok.experimental.UtilityClass;

@UtilityClass
public class RangeFactory {

    public Range create(final com.github.javaparser.Range range) {
        if (range == null) {
            return null;
        }
        return new Range(range.begin.line, range.begin.column, range.end.line, range.end.column);
    }
}
