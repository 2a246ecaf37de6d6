/*
 * Jackson serializer that writes an ExpressionRange as one string of its begin and end line/column
 * pairs, instead of as a nested object.
 */
package ai.ixnevio.core.common.yaml.serializer;

import ai.ixnevio.core.parser.source.ExpressionRange;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class ExpressionRangeSerializer extends StdSerializer<ExpressionRange> {
    public ExpressionRangeSerializer() {
        this(null);
    }

    public ExpressionRangeSerializer(Class<ExpressionRange> t) {
        super(t);
    }

    @Override
    public void serialize(
            ExpressionRange value, JsonGenerator jgen, SerializerProvider provider)
            throws IOException {
        jgen.writeString(
                "("
                        + value.getBegin().getLine()
                        + ","
                        + value.getBegin().getColumn()
                        + ")-("
                        + value.getEnd().getLine()
                        + ","
                        + value.getEnd().getColumn()
                        + ")");
    }
}
