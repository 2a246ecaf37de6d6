package ai.ixnevio.core.input.yaml.variables.serializer;

import ai.ixnevio.core.input.yaml.variables.VariableArrayYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Serializes an {@link VariableArrayYAML} to a YAML format.
 *
 * <p>This class extends {@link VariableContainerYAMLAbstractSerializerHandler}, which provides common serialization
 * logic for container types, and adds functionality specific to array YAML serialization.</p>
 */
public class VariableArrayYAMLSerializerHandler extends VariableContainerYAMLAbstractSerializerHandler {

    /**
     * Extends the serialization process to include specific fields for {@link VariableArrayYAML}.
     *
     * <p>This method serializes the array elements as part of the YAML output.</p>
     *
     * @param variable the {@link VariableYAML} instance, expected to be an instance of {@link VariableArrayYAML}.
     * @param gen      the {@link JsonGenerator} used to write the JSON content.
     * @param provider the {@link SerializerProvider} used to handle serialization.
     *
     * @throws IOException if an I/O error occurs during serialization.
     */
    @Override
    protected void extension(VariableYAML variable, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // The cast assumes only VariableArrayYAML is routed to this handler. Any other type throws
        // ClassCastException.
        VariableArrayYAML array = (VariableArrayYAML) variable;
        // This is written inside the object opened by the default serializer, after the name key.
        // An empty element list still writes an empty "elements" array, unlike fields.
        this.serializeValues(gen, "elements", array.getElements());
    }
}
