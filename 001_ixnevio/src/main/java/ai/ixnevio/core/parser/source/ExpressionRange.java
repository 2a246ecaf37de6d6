/*
 * Immutable pair of begin and end positions for an expression span, with a dedicated JSON
 * serializer.
 */
package ai.ixnevio.core.parser.source;

import ai.ixnevio.core.common.yaml.serializer.ExpressionRangeSerializer;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * Jackson writes this type through ExpressionRangeSerializer instead of its default bean mapping.
 */
@JsonSerialize(using = ExpressionRangeSerializer.class)
public class ExpressionRange {
    public final ExpressionPosition begin;

    public final ExpressionPosition end;

    @Override
    public String toString() {
        // Relies on ExpressionPosition.toString for each end, so begin b and end e print as
        // "(b,e)".
        return "(" + begin + "," + end + ")";
    }

    public ExpressionPosition getBegin() {
        return begin;
    }

    public ExpressionPosition getEnd() {
        return end;
    }

    public ExpressionRange(ExpressionPosition begin, ExpressionPosition end) {
        this.begin = begin;
        this.end = end;
    }
}
