/*
 * Builds PairContent from a HashMap result holding "key" and "value" entries. The original Value's
 * generic type string is split at its first comma into a key type and a value type. Each half gets
 * its own Value, filled by the factory's creator for that type, and the pair is stored as content
 * and suggestion on the original Value. Any input that is not a HashMap yields null.
 */
package ai.ixnevio.core.llm.content;

import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.PairContent;

import java.util.HashMap;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class PairContentCreator implements ContentCreator {
    public static final String PAIR_VALUE = "value";
    public static final String PAIR_KEY = "key";

    @Override
    public Content createContentForResultValue(Object objectValue, TestType testType, String variableName, Value valueOrig) {
        if(objectValue instanceof HashMap<?, ?>) {
            String genericValueType = valueOrig.getGenericValueType();
            HashMap<Object, HashMap<Object, Object>> outerMap = (HashMap<Object, HashMap<Object, Object>>)objectValue;
            // For example, "java.lang.String,java.lang.Integer" has its comma at index 16, giving
            // key type "java.lang.String" and value type "java.lang.Integer".
            int commaIndex = genericValueType.indexOf(',');
            String genericValueTypeKey = genericValueType.substring(0, commaIndex);
            // Each outer entry is itself a map whose "value" entry holds the raw data:
            // {key={value=1}, value={value=a}} gives key data 1 and value data a.
            Object keyData = outerMap.get("key").get("value");
            Value key = new Value(IxnevioType.getIxnevioType(genericValueTypeKey), null, genericValueTypeKey);
            Content keyContent = ContentCreatorFactory.getContentCreator(IxnevioType.getIxnevioType(genericValueTypeKey)).
                    createContentForResultValue(keyData, testType, variableName, key);
            key.setContent(keyContent);
            key.setSuggestedContent(keyContent);
            String genericValueTypeValue = genericValueType.substring(commaIndex + 1);
            Object valueData = outerMap.get("value").get("value");
            Value value = new Value(IxnevioType.getIxnevioType(genericValueTypeValue), null, genericValueTypeValue);
            Content valueContent = ContentCreatorFactory.getContentCreator(IxnevioType.getIxnevioType(genericValueTypeValue)).
                    createContentForResultValue(valueData, testType, variableName, value);
            value.setContent(valueContent);
            value.setSuggestedContent(valueContent);
            Content content = new PairContent(key, value);
            valueOrig.setContent(content);
            valueOrig.setSuggestedContent(content);
            return content;
        }
        return null;
    }
}
