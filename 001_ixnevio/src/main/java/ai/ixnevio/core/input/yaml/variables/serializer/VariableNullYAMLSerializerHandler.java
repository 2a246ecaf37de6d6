package ai.ixnevio.core.input.yaml.variables.serializer;

import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Handles serialization of null variables for YAML.
 *
 * <p>This handler is responsible for serializing null variables by writing their name and writing a null field in the
 * JSON object.</p>
 */
public class VariableNullYAMLSerializerHandler implements VariableYAMLSerializerHandler {

    /**
     * Serializes a {@link VariableYAML} to the JSON generator.
     *
     * @param variable the {@link VariableYAML} instance to serialize.
     * @param gen      the {@link JsonGenerator} used to write the JSON content.
     * @param provider the {@link SerializerProvider} used to handle serialization of other objects.
     *
     * @throws IOException if an I/O error occurs during serialization.
     */
    @Override
    public void serialize(VariableYAML variable, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // Unlike the default handler, the value is never read and no extension runs. The output is
        // always a single name mapped to null.
        String name = variable.getName();

        // A null name writes nothing at all, not even an empty object.
        if (name != null) {
            gen.writeStartObject();
            gen.writeNullField(name);
            gen.writeEndObject();
        }
    }
}
