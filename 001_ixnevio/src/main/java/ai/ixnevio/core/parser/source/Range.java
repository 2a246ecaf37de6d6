package ai.ixnevio.core.parser.source;

import lombok.Data;

/**
 * Lines and columns where a piece of source code begins and ends, taken from a JavaParser range
 * by RangeFactory.
 */
@Data
public class Range {
    private final int beginLine;
    private final int beginColumn;
    private final int endLine;
    private final int endColumn;
}
