package ai.ixnevio.core.input.yaml.variables.serializer;

import ai.ixnevio.common.exception.IxnevioIOException;
import ai.ixnevio.core.input.yaml.variables.VariableRealStaticCallYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Handles the serialization of {@link VariableYAML} instances of type {@link VariableRealStaticCallYAML}.
 * <p>
 * This class extends {@link VariableYAMLDefaultSerializerHandler} and adds specific logic to serialize
 * the method calls associated with the {@link VariableRealStaticCallYAML} instance.
 * </p>
 */
public class VariableRealStaticCallYAMLSerializerHandler extends VariableYAMLDefaultSerializerHandler {

    /**
     * Extends the serialization process for {@link VariableRealStaticCallYAML}.
     * <p>
     * This method serializes the method calls associated with the instance.
     * If method calls are present, it writes them to the JSON generator. Any {@link IOException}
     * that occurs during this process is wrapped in a {@link IxnevioIOException}.
     * </p>
     *
     * @param variable the {@link VariableYAML} instance to serialize, expected to be of type {@link VariableRealStaticCallYAML}.
     * @param gen      the {@link JsonGenerator} used to write the JSON content.
     * @param provider the {@link SerializerProvider} used to handle serialization.
     * @throws IOException if an I/O error occurs during serialization.
     */
    @Override
    protected void extension(VariableYAML variable, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // The cast assumes only VariableRealStaticCallYAML reaches this handler. Any other type
        // throws ClassCastException.
        VariableRealStaticCallYAML realStaticCallYAML = (VariableRealStaticCallYAML) variable;
        // The key is left out when there are no calls, so a missing list and an empty list look
        // the same in the output.
        if (!realStaticCallYAML.getMethodCalls().isEmpty()) {
            gen.writeArrayFieldStart("method-calls");
            realStaticCallYAML.getMethodCalls().forEach(methodCall -> {
                try {
                    // writeString's checked IOException cannot escape the lambda, so it is
                    // wrapped. Later calls are then skipped and the array stays open.
                    gen.writeString(methodCall);
                } catch (IOException e) {
                    throw new IxnevioIOException(e);
                }
            });
            gen.writeEndArray();
        }

    }

}
