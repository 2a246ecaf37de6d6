package ai.ixnevio.core.common.yaml;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Counterpart of IxnevioStringDeserializer: every String value is written with Java escapes, e.g.
 * a newline becomes a backslash followed by n, so reading it back gives the original text.
 */
public class IxnevioStringSerializer extends StdSerializer<String> {

    public IxnevioStringSerializer() {
        super(String.class);
    }

    @Override
    public void serialize(String value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeString(StringEscapeUtils.escapeJava(value));
    }
}
