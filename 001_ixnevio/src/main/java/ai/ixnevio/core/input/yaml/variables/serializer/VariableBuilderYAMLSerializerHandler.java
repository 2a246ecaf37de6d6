package ai.ixnevio.core.input.yaml.variables.serializer;

import ai.ixnevio.core.input.yaml.variables.VariableBuilderYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Serializes {@link VariableBuilderYAML} to a YAML format.
 *
 * <p>This class extends {@link VariableWithFieldsYAMLSerializerHandler}, which provides common serialization
 * logic for fields, and adds functionality specific to builder YAML serialization.</p>
 */
public class VariableBuilderYAMLSerializerHandler extends VariableWithFieldsYAMLSerializerHandler {

    /**
     * Extends the serialization process to include specific fields for {@link VariableBuilderYAML}.
     *
     * <p>This method serializes the List properties and fields as part of the YAML output.</p>
     *
     * @param variable the {@link VariableYAML} instance, expected to be an instance of {@link VariableBuilderYAML}.
     * @param gen      the {@link JsonGenerator} used to write the JSON content.
     * @param provider the {@link SerializerProvider} used to handle serialization.
     *
     * @throws IOException if an I/O error occurs during serialization.
     */
    @Override
    protected void extension(VariableYAML variable, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // The cast assumes only VariableBuilderYAML is routed to this handler. Any other type
        // throws ClassCastException.
        VariableBuilderYAML builder =  (VariableBuilderYAML) variable;
        // Properties are written before fields, and that key order carries into the output. Each
        // key is left out entirely when its list is empty.
        serializeFields(gen, builder.getProperties(), "properties");
        serializeFields(gen, builder.getFields(),     "fields");
    }
}
