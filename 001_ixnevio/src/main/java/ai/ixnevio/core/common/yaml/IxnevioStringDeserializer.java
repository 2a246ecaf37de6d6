/*
 * Reads string values with Java escape sequences decoded, so a backslash followed by n becomes a
 * newline; any other token is handled by the standard string deserializer.
 */
package ai.ixnevio.core.common.yaml;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StringDeserializer;

import java.io.IOException;

import org.apache.commons.text.StringEscapeUtils;

public class IxnevioStringDeserializer extends StringDeserializer {
    @Override
    public String deserialize(JsonParser p, DeserializationContext context) throws IOException {
        if (p.hasToken(JsonToken.VALUE_STRING)) {
            return StringEscapeUtils.unescapeJava(p.getText());
        }
        return super.deserialize(p, context);
    }
}
