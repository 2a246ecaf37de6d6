package ai.ixnevio.core.input.yaml.variables.serializer;

import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Interface for handling the serialization of {@link VariableYAML} instances.
 *
 * <p>Implementing classes should define how to serialize a {@link VariableYAML}
 * object to JSON using the provided {@link JsonGenerator}. This allows for
 * flexible and customized serialization logic to accommodate different
 * variable types.</p>
 */
public interface VariableYAMLSerializerHandler {

    /**
     * Serializes a {@link VariableYAML} to the JSON generator.
     *
     * <p>This method is responsible for converting the variable's data
     * into a JSON representation. Implementations should handle various
     * attributes of the variable, including its name, value, and any
     * additional metadata.</p>
     *
     * @param variable the {@link VariableYAML} instance to be serialized
     * @param gen      the {@link JsonGenerator} used to write the JSON content
     * @param provider the {@link SerializerProvider} that provides context for serialization
     * @throws IOException if an I/O error occurs during serialization, such as writing
     *                     to the generator fails
     */
    void serialize(VariableYAML variable, JsonGenerator gen, SerializerProvider provider) throws IOException;
}
