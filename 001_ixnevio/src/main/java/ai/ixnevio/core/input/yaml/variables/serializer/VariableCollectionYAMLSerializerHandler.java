package ai.ixnevio.core.input.yaml.variables.serializer;

import ai.ixnevio.core.input.yaml.variables.VariableCollectionYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Serializes {@link VariableCollectionYAML} in a yaml format.
 *
 * <p>This class extends {@link VariableContainerYAMLAbstractSerializerHandler}, which provides common serialization
 * logic for container types, and adds functionality specific to collection YAML serialization.</p>
 */
public class VariableCollectionYAMLSerializerHandler extends VariableContainerYAMLAbstractSerializerHandler {

    /**
     * Extends the serialization process to include specific fields for {@link VariableCollectionYAML}.
     *
     * <p>This method serializes the collection elements as part of the YAML output.</p>
     *
     * @param variable the {@link VariableYAML} instance, expected to be an instance of {@link VariableCollectionYAML}.
     * @param gen      the {@link JsonGenerator} used to write the JSON content.
     * @param provider the {@link SerializerProvider} used to handle serialization.
     *
     * @throws IOException if an I/O error occurs during serialization.
     */
    @Override
    protected void extension(VariableYAML variable, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // The cast assumes only VariableCollectionYAML reaches this handler. Any other type throws
        // ClassCastException.
        VariableCollectionYAML collection = (VariableCollectionYAML) variable;
        // Collections share the "elements" key with arrays, so the key alone does not tell the two
        // apart. An empty collection still writes an empty array.
        this.serializeValues(gen, "elements", collection.getElements());
    }
}
