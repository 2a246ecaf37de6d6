/*
 * Jackson serializer that writes an ExpressionRange as one compact string holding its begin and
 * end positions.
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
    public void serialize(ExpressionRange expressionRange, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeString("(" + expressionRange.getBegin().getLine() + "," + expressionRange.getBegin().getColumn() + ")-(" + expressionRange.getEnd().getLine() + "," + expressionRange.getEnd().getColumn() + ")");
    }

}
