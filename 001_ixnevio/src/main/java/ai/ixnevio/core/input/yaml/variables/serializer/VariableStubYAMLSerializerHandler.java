package ai.ixnevio.core.input.yaml.variables.serializer;

import ai.ixnevio.core.input.yaml.variables.VariableStubYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Serializes a stub variable, specifically of type {@link VariableStubYAML},
 * into YAML format.
 *
 * <p>This class extends {@link VariableWithFieldsYAMLSerializerHandler} and adds
 * specific functionality for serializing the stub's fields.</p>
 */
public class VariableStubYAMLSerializerHandler extends VariableWithFieldsYAMLSerializerHandler {

    /**
     * Extends the serialization process to include stub-specific fields in the YAML output.
     *
     * <p>This method writes the stub fields to the JSON generator.</p>
     *
     * @param variable the {@link VariableYAML} instance, expected to be an instance of {@link VariableStubYAML}.
     * @param gen      the {@link JsonGenerator} used to write the JSON content.
     * @param provider the {@link SerializerProvider} used to handle serialization.
     *
     * @throws IOException if an I/O error occurs during serialization.
     */
    @Override
    protected void extension(VariableYAML variable, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // The cast assumes only VariableStubYAML reaches this handler. Any other type throws
        // ClassCastException.
        VariableStubYAML stub = (VariableStubYAML) variable;
        // Stubs add only fields, with no mock name or expressions. The "fields" key is left out
        // when the list is empty.
        serializeFields(gen, stub.getFields(), "fields");
    }
}
