package ai.ixnevio.core.input.yaml.variables.serializer;

import ai.ixnevio.core.input.yaml.variables.VariableInputStreamYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Serializes {@link VariableInputStreamYAML} in a yaml format.
 *
 * <p>This class extends {@link VariableContainerYAMLAbstractSerializerHandler}, which provides common serialization
 * logic for container types, and adds functionality specific to inputStream YAML serialization.</p>
 */
public class VariableInputStreamYAMLSerializerHandler extends VariableContainerYAMLAbstractSerializerHandler {

    /**
     * Extends the serialization process to include specific fields for {@link VariableInputStreamYAML}.
     *
     * <p>This method serializes the input stream elements as part of the YAML output.</p>
     *
     * @param variable the {@link VariableYAML} instance, expected to be an instance of {@link VariableInputStreamYAML}.
     * @param gen      the {@link JsonGenerator} used to write the JSON content.
     * @param provider the {@link SerializerProvider} used to handle serialization.
     *
     * @throws IOException if an I/O error occurs during serialization.
     */
    @Override
    protected void extension(VariableYAML variable, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // The cast assumes only VariableInputStreamYAML reaches this handler. Any other type
        // throws ClassCastException.
        VariableInputStreamYAML variableInputStreamYAML = (VariableInputStreamYAML) variable;
        // This uses its own key instead of "elements", which keeps input streams distinguishable
        // from arrays and collections in the output. An empty element list still writes an empty
        // array.
        this.serializeValues(gen, "input-stream-elements", variableInputStreamYAML.getElements());
    }
}
