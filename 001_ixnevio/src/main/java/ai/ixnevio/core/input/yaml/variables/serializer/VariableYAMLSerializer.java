package ai.ixnevio.core.input.yaml.variables.serializer;

import ai.ixnevio.core.input.yaml.variables.VariableAnyYAML;
import ai.ixnevio.core.input.yaml.variables.VariableArrayItemFromEvalYAML;
import ai.ixnevio.core.input.yaml.variables.VariableArrayYAML;
import ai.ixnevio.core.input.yaml.variables.VariableBuilderYAML;
import ai.ixnevio.core.input.yaml.variables.VariableClassYAML;
import ai.ixnevio.core.input.yaml.variables.VariableCollectionYAML;
import ai.ixnevio.core.input.yaml.variables.VariableEnumYAML;
import ai.ixnevio.core.input.yaml.variables.VariableInputStreamYAML;
import ai.ixnevio.core.input.yaml.variables.VariableIteratorYAML;
import ai.ixnevio.core.input.yaml.variables.VariableMockYAML;
import ai.ixnevio.core.input.yaml.variables.VariableNotNullYAML;
import ai.ixnevio.core.input.yaml.variables.VariableNullYAML;
import ai.ixnevio.core.input.yaml.variables.VariableOptionalYAML;
import ai.ixnevio.core.input.yaml.variables.VariablePairYAML;
import ai.ixnevio.core.input.yaml.variables.VariableRealStaticCallYAML;
import ai.ixnevio.core.input.yaml.variables.VariableReferenceYAML;
import ai.ixnevio.core.input.yaml.variables.VariableStaticFieldYAML;
import ai.ixnevio.core.input.yaml.variables.VariableStubYAML;
import ai.ixnevio.core.input.yaml.variables.VariableThisYAML;
import ai.ixnevio.core.input.yaml.variables.VariableVoidYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializes {@link VariableYAML} objects into JSON format.
 *
 * <p>This class extends {@link StdSerializer} and selects the appropriate
 * {@link VariableYAMLSerializerHandler} based on the type of the
 * {@link VariableYAML} being serialized.</p>
 */
public class VariableYAMLSerializer extends StdSerializer<VariableYAML> {

    /**
     * The map is excluded from Java serialization and only the constructor fills it, so a
     * deserialized instance of this serializer holds no handlers. It is only read after
     * construction.
     */
    private final transient Map<Class<? extends VariableYAML>, VariableYAMLSerializerHandler> handlers;

    /**
     * Constructs a new {@code VariableYAMLSerializer} and initializes a mapping of
     * {@link VariableYAML} types to their corresponding serializer handlers.
     */
    public VariableYAMLSerializer() {
        // This declares VariableYAML as the type this serializer handles.
        super(VariableYAML.class);
        this.handlers = initializeHandlers();
    }

    /**
     * Initializes a map associating each {@link VariableYAML} type with a specific
     * {@link VariableYAMLSerializerHandler}.
     *
     * @return a map containing handlers for each variable type
     */
    private Map<Class<? extends VariableYAML>, VariableYAMLSerializerHandler> initializeHandlers() {
        // Keys are exact runtime classes. The handlers keep no fields, so one instance per entry
        // serves every call.
        Map<Class<? extends VariableYAML>, VariableYAMLSerializerHandler> initializedHandlers = new HashMap<>();

        // The base class needs its own entry because lookup does not walk the class hierarchy.
        initializedHandlers.put(VariableYAML.class, new VariableYAMLDefaultSerializerHandler());
        // Types mapped to the default handler write only their name and value, with no extra keys.
        initializedHandlers.put(VariableReferenceYAML.class, new VariableYAMLDefaultSerializerHandler());
        initializedHandlers.put(VariableMockYAML.class, new VariableMockYAMLSerializerHandler());
        // Null variables bypass the default handler, so their value is never read or written.
        initializedHandlers.put(VariableNullYAML.class, new VariableNullYAMLSerializerHandler());
        initializedHandlers.put(VariableNotNullYAML.class, new VariableYAMLDefaultSerializerHandler());
        initializedHandlers.put(VariableThisYAML.class, new VariableYAMLDefaultSerializerHandler());
        initializedHandlers.put(VariableAnyYAML.class, new VariableYAMLDefaultSerializerHandler());
        initializedHandlers.put(VariableVoidYAML.class, new VariableYAMLDefaultSerializerHandler());
        initializedHandlers.put(VariableStubYAML.class, new VariableStubYAMLSerializerHandler());
        initializedHandlers.put(VariableArrayItemFromEvalYAML.class, new VariableYAMLDefaultSerializerHandler());
        initializedHandlers.put(VariableBuilderYAML.class, new VariableBuilderYAMLSerializerHandler());
        initializedHandlers.put(VariableEnumYAML.class, new VariableYAMLDefaultSerializerHandler());
        initializedHandlers.put(VariableStaticFieldYAML.class, new VariableYAMLDefaultSerializerHandler());
        initializedHandlers.put(VariableArrayYAML.class, new VariableArrayYAMLSerializerHandler());
        initializedHandlers.put(VariableCollectionYAML.class, new VariableCollectionYAMLSerializerHandler());
        initializedHandlers.put(VariableInputStreamYAML.class, new VariableInputStreamYAMLSerializerHandler());
        initializedHandlers.put(VariableRealStaticCallYAML.class, new VariableRealStaticCallYAMLSerializerHandler());
        initializedHandlers.put(VariablePairYAML.class, new VariableYAMLDefaultSerializerHandler());
        initializedHandlers.put(VariableOptionalYAML.class, new VariableYAMLDefaultSerializerHandler());
        initializedHandlers.put(VariableClassYAML.class, new VariableYAMLDefaultSerializerHandler());
        initializedHandlers.put(VariableIteratorYAML.class, new VariableYAMLDefaultSerializerHandler());

        return initializedHandlers;
    }

    /**
     * Serializes the given {@link VariableYAML} object into JSON using the appropriate handler.
     *
     * @param variable the {@link VariableYAML} object to be serialized
     * @param gen      the {@link JsonGenerator} used for writing JSON content
     * @param provider the {@link SerializerProvider} providing additional serialization context
     * @throws IOException if an I/O error occurs during serialization
     */
    @Override
    public void serialize(VariableYAML variable, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // The lookup uses the exact runtime class, so a subclass of a registered type gets no
        // handler unless it is added to the map itself.
        VariableYAMLSerializerHandler handler = handlers.get(variable.getClass());

        if (handler != null) {
            handler.serialize(variable, gen, provider);
        } else {
            // An unregistered type fails here instead of silently writing nothing. This exception
            // is unchecked, unlike the IOException in the signature.
            throw new IllegalArgumentException("No handler found for type: " + variable.getClass().getName());
        }
    }
}
