/*
 * A Jackson deserializer that reads one variable entry as a tree and turns it into a VariableYAML.
 * The object's first key becomes the name, and that key's value is converted into a plain Java
 * value. The whole node then goes to a chain of identifiers checked in registration order. The
 * handler paired with the first identifier that accepts the node builds the final subtype, reading
 * any extra keys it needs from the same node. If no identifier matches, the plain VariableYAML is
 * returned, and input that is not an object yields null.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer;

import ai.ixnevio.core.input.yaml.variables.VariableYAML;
import ai.ixnevio.core.input.yaml.variables.deserializer.identifier.VariableAnyIdentifier;
import ai.ixnevio.core.input.yaml.variables.deserializer.identifier.VariableArrayIdentifier;
import ai.ixnevio.core.input.yaml.variables.deserializer.identifier.VariableArrayItemFromEvalIdentifier;
import ai.ixnevio.core.input.yaml.variables.deserializer.identifier.VariableBuilderIdentifier;
import ai.ixnevio.core.input.yaml.variables.deserializer.identifier.VariableClassIdentifier;
import ai.ixnevio.core.input.yaml.variables.deserializer.identifier.VariableCollectionIdentifier;
import ai.ixnevio.core.input.yaml.variables.deserializer.identifier.VariableEnumIdentifier;
import ai.ixnevio.core.input.yaml.variables.deserializer.identifier.VariableIdentifier;
import ai.ixnevio.core.input.yaml.variables.deserializer.identifier.VariableInputStreamIdentifier;
import ai.ixnevio.core.input.yaml.variables.deserializer.identifier.VariableIteratorIdentifier;
import ai.ixnevio.core.input.yaml.variables.deserializer.identifier.VariableMockIdentifier;
import ai.ixnevio.core.input.yaml.variables.deserializer.identifier.VariableNotNullIdentifier;
import ai.ixnevio.core.input.yaml.variables.deserializer.identifier.VariableNullIdentifier;
import ai.ixnevio.core.input.yaml.variables.deserializer.identifier.VariableOptionalIdentifier;
import ai.ixnevio.core.input.yaml.variables.deserializer.identifier.VariablePairIdentifier;
import ai.ixnevio.core.input.yaml.variables.deserializer.identifier.VariableRealStaticCallIdentifier;
import ai.ixnevio.core.input.yaml.variables.deserializer.identifier.VariableReferenceIdentifier;
import ai.ixnevio.core.input.yaml.variables.deserializer.identifier.VariableStaticFieldIdentifier;
import ai.ixnevio.core.input.yaml.variables.deserializer.identifier.VariableStubIdentifier;
import ai.ixnevio.core.input.yaml.variables.deserializer.identifier.VariableThisIdentifier;
import ai.ixnevio.core.input.yaml.variables.deserializer.identifier.VariableVoidIdentifier;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

public class VariableYAMLDeserializer extends StdDeserializer<VariableYAML> {

    /**
     * The field is built when each deserializer instance is created and is never changed
     * afterwards. It is marked transient, so it is left out of Java serialization of the
     * deserializer. A LinkedHashMap keeps insertion order, and lookup relies on that order.
     */
    private final transient Map<VariableIdentifier, VariableYAMLDeserializerHandler> handlers = initializeHandlers();

    /**
     * The VariableYAML class passed to StdDeserializer names the type this deserializer produces.
     */
    public VariableYAMLDeserializer( ) {
        super( VariableYAML.class );
    }

    /**
     * The order of the puts is the order of precedence. If more than one identifier accepts a
     * node, the one put earlier wins, so the reference identifier is tried first and the builder
     * identifier last. A new pair should be placed with that in mind.
     */
    private Map<VariableIdentifier, VariableYAMLDeserializerHandler> initializeHandlers() {
        Map<VariableIdentifier, VariableYAMLDeserializerHandler> initializedHandlers = new LinkedHashMap<VariableIdentifier, VariableYAMLDeserializerHandler>();
        initializedHandlers.put(new VariableReferenceIdentifier(), new VariableReferenceYamlDeserializerHandler());
        initializedHandlers.put(new VariableMockIdentifier(), new VariableMockYAMLDeserializerHandler());
        initializedHandlers.put(new VariableNullIdentifier(), new VariableNullYAMLDeserializerHandler());
        initializedHandlers.put(new VariableNotNullIdentifier(), new VariableNotNullYAMLDeserializerHandler());
        initializedHandlers.put(new VariableThisIdentifier(), new VariableThisYAMLDeserializerHandler());
        initializedHandlers.put(new VariableAnyIdentifier(), new VariableAnyYAMLDeserializerHandler());
        initializedHandlers.put(new VariableVoidIdentifier(), new VariableVoidYAMLDeserializerHandler());
        initializedHandlers.put(new VariableEnumIdentifier(), new VariableEnumYAMLDeserializerHandler());
        initializedHandlers.put(new VariableArrayItemFromEvalIdentifier(), new VariableArrayItemFromEvalYAMLDeserializerHandler());
        initializedHandlers.put(new VariableInputStreamIdentifier(), new VariableInputStreamYAMLDeserializerHandler());
        initializedHandlers.put(new VariableCollectionIdentifier(), new VariableCollectionYAMLDeserializerHandler());
        initializedHandlers.put(new VariableArrayIdentifier(), new VariableArrayYAMLDeserializerHandler());
        initializedHandlers.put(new VariableRealStaticCallIdentifier(), new VariableRealStaticCallYAMLDeserializerHandler());
        initializedHandlers.put(new VariablePairIdentifier(), new VariablePairYAMLDeserializerHandler());
        initializedHandlers.put(new VariableOptionalIdentifier(), new VariableOptionalYAMLDeserializerHandler());
        initializedHandlers.put(new VariableClassIdentifier(), new VariableClassYAMLDeserializerHandler());
        initializedHandlers.put(new VariableIteratorIdentifier(), new VariableIteratorYAMLDeserializerHandler());
        initializedHandlers.put(new VariableStaticFieldIdentifier(), new VariableStaticFieldYAMLDeserializerHandler());
        initializedHandlers.put(new VariableStubIdentifier(), new VariableStubYAMLDeserializerHandler());
        initializedHandlers.put(new VariableBuilderIdentifier(), new VariableBuilderYAMLDeserializerHandler());
        return initializedHandlers;
    }

    @Override
    public VariableYAML deserialize( JsonParser p, DeserializationContext deserializationContext ) throws IOException {
        // The whole current value is read into a tree, so handlers can look at sibling keys beyond
        // the first.
        JsonNode node = p.getCodec().readTree(p);
        // Scalars and arrays skip every handler and fall through to return null.
        if (node.isObject()) {
            // Only the first field is taken as the variable. For count: 5 followed by an elements
            // list, the name is count, the value is the Integer 5, and elements is left for a
            // handler. An empty object makes next throw NoSuchElementException.
            Map.Entry<String, JsonNode> next = node.fields().next();
            String name = next.getKey();
            Object value = getNodeClassValue(next.getValue());
            VariableYAML variable = new VariableYAML(name, value);
            // Identifiers test the whole node, not just the value. findFirst over the ordered
            // entries picks the earliest match.
            VariableYAMLDeserializerHandler handler =  handlers.entrySet().stream().filter(e -> e.getKey().apply(node)).map(Map.Entry::getValue).findFirst().orElse(null);
            if (handler != null) {
                return handler.handle(variable, node);
            } else {
                // The fallback returns the name and value exactly as converted above.
                return variable;
            }
        }

        return null;
    }

    /**
     * The value is mapped to the closest Java type by checking node kinds in a fixed order.
     * Integer nodes become Integer, long nodes Long, double nodes Double, and booleans Boolean. A
     * number too large for an int that Jackson reads as a long node becomes a Long.
     */
    public Object getNodeClassValue(JsonNode node){
        if(node.isInt()){
            return node.intValue();
        }
        if(node.isLong()){
            return node.longValue();
        }
        if(node.isDouble()){
            return node.doubleValue();
        }
        if(node.isTextual()){
            // Java escape sequences in text are resolved, so a literal backslash followed by n
            // becomes a newline character.
            return StringEscapeUtils.unescapeJava(node.textValue());
        }
        if(node.isBoolean()){
            return node.booleanValue();
        }
        if(node.isShort()){
            return node.shortValue();
        }
        if(node.isBigInteger()){
            return node.bigIntegerValue();
        } 
        // A YAML null gives a Java null. Handlers that call toString on the value fail on this
        // case.
        if(node.isNull()){
        	return null;
        }
        // Any other node kind, such as floats, decimals, arrays or objects, falls back to
        // Jackson's asText form.
        return node.asText();
    }
}
