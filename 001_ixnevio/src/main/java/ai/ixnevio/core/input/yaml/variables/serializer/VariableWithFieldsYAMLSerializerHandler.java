package ai.ixnevio.core.input.yaml.variables.serializer;

import ai.ixnevio.common.exception.IxnevioIOException;
import ai.ixnevio.core.input.yaml.FieldStubYAML;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.List;

/**
 * Handles the serialization of variable YAML instances that contain fields.
 *
 * <p>This class extends {@link VariableYAMLDefaultSerializerHandler} and provides
 * additional functionality enabling the serialization of fields associated with the variable.</p>
 */
public class VariableWithFieldsYAMLSerializerHandler extends VariableYAMLDefaultSerializerHandler {

    /**
     * Serializes the specified fields to the JSON generator.
     *
     * <p>This method writes an array field with the provided field name and serializes
     * each field by converting it to a string representation. Nothing is written if the
     * list is empty. If an {@link IOException} occurs during serialization, a
     * {@link IxnevioIOException} is thrown.</p>
     *
     * @param gen        the {@link JsonGenerator} used to write the JSON content.
     * @param fields     the list of {@link FieldStubYAML} instances to serialize.
     * @param fieldsName the name of the array field in the JSON output.
     * @throws IOException if an I/O error occurs during serialization.
     */
    void serializeFields(JsonGenerator gen, List<FieldStubYAML> fields, String fieldsName) throws IOException {
        // Empty lists are skipped, so no empty "fields" or "properties" key appears. A null list
        // throws NullPointerException.
        if (!fields.isEmpty()) {
            gen.writeArrayFieldStart(fieldsName);
            fields.forEach(field -> {
                try {
                    // Each field is written as one string taken from toSerialize, not as a nested
                    // mapping.
                    gen.writeString(field.toSerialize());
                } catch (IOException e) {
                    throw new IxnevioIOException(e);
                }
            });
            gen.writeEndArray();
        }
    }
}
