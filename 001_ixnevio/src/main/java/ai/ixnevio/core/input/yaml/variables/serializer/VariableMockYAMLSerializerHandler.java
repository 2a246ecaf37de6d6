package ai.ixnevio.core.input.yaml.variables.serializer;

import ai.ixnevio.common.exception.IxnevioIOException;
import ai.ixnevio.core.input.yaml.variables.VariableMockYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Serializes a {@link VariableYAML} of type {@link VariableMockYAML} to YAML format.
 *
 * <p>This class extends {@link VariableWithFieldsYAMLSerializerHandler} and adds functionality specific
 * to mock YAML serialization, including mock name, expressions and fields.</p>
 */
public class VariableMockYAMLSerializerHandler extends VariableWithFieldsYAMLSerializerHandler {

    /**
     * Extends the serialization process to include mock-specific fields in the YAML output.
     *
     * <p>This method writes mock name, mock expressions and fields to the JSON generator.</p>
     *
     * @param variable the {@link VariableYAML} instance, expected to be an instance of {@link VariableMockYAML}.
     * @param gen      the {@link JsonGenerator} used to write the JSON content.
     * @param provider the {@link SerializerProvider} used to handle serialization.
     *
     * @throws IOException if an I/O error occurs during serialization.
     */
    @Override
    protected void extension(VariableYAML variable, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // The cast assumes only VariableMockYAML reaches this handler. Any other type throws
        // ClassCastException.
        VariableMockYAML mock = (VariableMockYAML) variable;

        // isNotBlank skips null, empty and whitespace-only names, so the key is left out rather
        // than written blank.
        if (StringUtils.isNotBlank(mock.getMockName())) {
            gen.writeStringField("mock-name", mock.getMockName());
        }

        // The key is left out when the list is empty, unlike container elements. Output order is
        // mock-name, then mock-expressions, then fields.
        if (!mock.getMockExpressions().isEmpty()) {
            gen.writeArrayFieldStart("mock-expressions");
            mock.getMockExpressions().forEach(expression -> {
                try {
                    // The checked IOException cannot leave the lambda, so it is wrapped. Later
                    // expressions are then skipped.
                    gen.writeString(expression);
                } catch (IOException e) {
                    throw new IxnevioIOException(e);
                }
            });
            gen.writeEndArray();
        }

        serializeFields(gen, mock.getFields(), "fields");
    }
}
