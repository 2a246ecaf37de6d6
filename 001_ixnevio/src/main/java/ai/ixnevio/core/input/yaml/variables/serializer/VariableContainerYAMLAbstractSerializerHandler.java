package ai.ixnevio.core.input.yaml.variables.serializer;

import ai.ixnevio.common.exception.IxnevioIOException;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.List;

/**
 * Abstract class that serializes common fields for YAML variables of type container.
 *
 * <p>This class extends {@link VariableYAMLDefaultSerializerHandler} and provides a structured way to serialize
 * container-specific fields such as lists of string values associated with a field name.</p>
 *
 * <p>Concrete subclasses add their specific serialization logic by overriding the extension method
 * inherited by this abstract class.</p>
 */
public abstract class VariableContainerYAMLAbstractSerializerHandler extends VariableYAMLDefaultSerializerHandler {

    /**
     * Serializes a list of string values under a specified field name.
     *
     * <p>This method writes a JSON array field with the given name and writes each string value within that array.</p>
     *
     * @param gen       the {@link JsonGenerator} used to write the JSON content.
     * @param fieldName the name of the field under which the list values will be serialized.
     * @param values    the list of string values to be serialized.
     *
     * @throws IOException        if an I/O error occurs during serialization.
     * @throws IxnevioIOException if an error occurs during writing the string values.
     */
    protected void serializeValues(JsonGenerator gen, String fieldName, List<String> values) throws IOException {
        // The array is always opened, so an empty list gives an empty array rather than a missing
        // key. A null list throws NullPointerException once the key is written.
        gen.writeArrayFieldStart(fieldName);
        values.forEach(value -> {
            try {
                // writeString throws a checked IOException, which the lambda cannot declare, so it
                // is rethrown wrapped. After a failure the remaining values are skipped and the
                // array stays open.
                gen.writeString(value);
            } catch (IOException e) {
                throw new IxnevioIOException(e);
            }
        });
        gen.writeEndArray();
    }
}
