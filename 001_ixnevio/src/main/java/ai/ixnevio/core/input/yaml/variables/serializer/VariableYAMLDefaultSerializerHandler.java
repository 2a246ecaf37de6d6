package ai.ixnevio.core.input.yaml.variables.serializer;

import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Default handler for serializing {@link VariableYAML} instances.
 *
 * <p>This class provides a basic implementation for the serialization process,
 * writing a JSON object with the variable's name and value. It also offers an
 * extensible structure for performing additional serialization tasks.</p>
 */
public class VariableYAMLDefaultSerializerHandler implements VariableYAMLSerializerHandler {

    /**
     * Serializes a {@link VariableYAML} to the JSON generator.
     *
     * <p>This method writes the variable's name and value to the JSON content.
     * If the name is null, no data is written. It also calls the
     * {@link #extension(VariableYAML, JsonGenerator, SerializerProvider)} method
     * to allow subclasses to add extra serialization logic if needed.</p>
     *
     * @param variable the {@link VariableYAML} instance to serialize.
     * @param gen      the {@link JsonGenerator} used to write the JSON content.
     * @param provider the {@link SerializerProvider} used to handle serialization of other objects.
     * @throws IOException if an I/O error occurs during serialization.
     */
    @Override
    public void serialize(VariableYAML variable, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // A null name means nothing is written at all, including anything a subclass extension
        // would add.
        String name = variable.getName();
        Object value = variable.getValue() != null ? variable.getValue() : null;

        if (name != null) {
            gen.writeStartObject();
            // A null value is written as an explicit null, so the name key is always present. For
            // example, name "x" with a null value gives {x: null}.
            gen.writeObjectField(name, value);
            // This runs between the start and end of the object, so subclass keys land in the same
            // mapping after the name key. Subclasses must not open or close the object themselves.
            extension(variable, gen, provider);
            gen.writeEndObject();
        }
    }

    /**
     * Allows subclasses to extend the default serialization logic.
     *
     * <p>This method is called after the basic serialization of the variable.
     * Subclasses can override this method to add additional fields or data
     * to the JSON output.</p>
     *
     * @param variable the {@link VariableYAML} instance to serialize.
     * @param gen      the {@link JsonGenerator} used to write the JSON content.
     * @param provider the {@link SerializerProvider} used to handle serialization of other objects.
     * @throws IOException if an I/O error occurs during serialization.
     */
    protected void extension(VariableYAML variable, JsonGenerator gen, SerializerProvider provider) throws IOException {}
}
