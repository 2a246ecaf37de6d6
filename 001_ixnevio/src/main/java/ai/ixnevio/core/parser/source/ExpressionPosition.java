package ai.ixnevio.core.parser.source;

import lombok.Data;

/**
 * A line and column in the source code, one end of an ExpressionRange.
 */
@Data
public class ExpressionPosition {
    private final int line;
    private final int column;

    // Renders as "(line,column)", the form ExpressionRangeSerializer writes and BranchExpression reads.
    @Override
    public String toString() {
        return "(" + line + "," + column + ")";
    }
}
