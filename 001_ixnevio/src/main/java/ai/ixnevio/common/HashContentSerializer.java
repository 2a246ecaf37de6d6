/*
 * Serializes a HashContent to JSON as a bare string holding only its hash, not as an object with
 * fields.
 */
package ai.ixnevio.common;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class HashContentSerializer extends StdSerializer<HashContent> {

    public HashContentSerializer() {
        this(null);
    }

    public HashContentSerializer(Class<HashContent> t) {
        super(t);
    }

    @Override
    public void serialize(HashContent hashContent, JsonGenerator jgen, SerializerProvider sp) throws IOException {
        // Only getHash() is written, so any other state of the HashContent does not appear in the
        // JSON.
        jgen.writeString(hashContent.getHash());
    }
}
