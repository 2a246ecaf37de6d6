/*
 * Builds pair content from a result shaped as {key={value=k}, value={value=v}}, creating the key
 * and value content with the creators for their types.
 */
package ai.ixnevio.core.llm.content;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.PairContent;

import java.util.HashMap;

public class PairContentCreator implements ContentCreator {
    public static final String VALUE_FIELD = "value";
    public static final String KEY_FIELD = "key";

    @Override
    public Content createContentForResultValue(
            Object resultValueForVariable,
            String variableType,
            String genericValueType,
            ClassLoader provider
    ) {
        @SuppressWarnings("java:S1854")
        var value = (HashMap) resultValueForVariable;
        // The generic type must contain a comma and is split at the first one, so
        // "java.lang.String,java.lang.Integer" gives key type "java.lang.String" and value type
        // "java.lang.Integer".
        var keyValuePair = genericValueType.indexOf(',');
        var keyType = genericValueType.substring(0, keyValuePair);
        // The key's inner value is taken from the nested map and converted with no generic type,
        // so both key and value types are treated as non-generic.
        var keyValue = ((HashMap) value.get(KEY_FIELD)).get(VALUE_FIELD);
        var keyContent = ContentCreatorFactory
                .createCreator(IxnevioType.getIxnevioType(provider, keyType))
                .createContentForResultValue(keyValue, keyType, null, provider);
        var keyContentValue = new Value(IxnevioType.getIxnevioType(provider, keyType), keyContent, keyType);

        var valueType = genericValueType.substring(keyValuePair + 1);
        var valueValue = ((HashMap) value.get(VALUE_FIELD)).get(VALUE_FIELD);
        var valueContent = ContentCreatorFactory
                .createCreator(IxnevioType.getIxnevioType(provider, valueType))
                .createContentForResultValue(valueValue, valueType, null, provider);
        var valueContentValue = new Value(IxnevioType.getIxnevioType(provider, valueType), valueContent, valueType);

        return new PairContent(keyContentValue, valueContentValue);
    }
}
