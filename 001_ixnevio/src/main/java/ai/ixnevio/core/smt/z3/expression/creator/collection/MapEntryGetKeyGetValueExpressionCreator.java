/*
 * Resolves Map.Entry getKey or getValue into resultValue. The entry's content is used first and
 * its suggested content second. Static-method or method-return content supplies the key as
 * parameter 0 and the value as parameter 1, and PairContent supplies them directly. Any other
 * content type copies nothing but still returns true. Unknown-object content is cleared and
 * treated as absent. When there is no content, the entry is rebuilt as a PAIR whose requested side
 * is resultValue itself, and whose other side is a new typed placeholder.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class MapEntryGetKeyGetValueExpressionCreator implements ExpressionCreator {

    private final Value mapEntryValue;
    private final Value resultValue;
    /**
     * Selects which side of the entry the result receives.
     */
    private final MAP_ENTRY_GET_TYPE type;

    public enum MAP_ENTRY_GET_TYPE {
        KEY, VALUE;
    }

    public MapEntryGetKeyGetValueExpressionCreator(Value mapEntryValue, Value resultValue, MAP_ENTRY_GET_TYPE type) {
        this.mapEntryValue = mapEntryValue;
        this.resultValue = resultValue;
        this.type = type;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        if(mapEntryValue == null) return false;
        Content content = mapEntryValue.getContent() == null ? mapEntryValue.getSuggestedContent() : mapEntryValue.getContent();
        // Clearing both contents means the entry is rebuilt below as a PAIR, replacing the unknown
        // object.
        if (content instanceof UnknownObjectContent) {
            mapEntryValue.setContent(null);
            mapEntryValue.setSuggestedContent(null);
            content = null;
        }
        if(content != null) {
            // Parameter 0 is taken as the key and parameter 1 as the value; this branch does not
            // check the parameter count.
            if(content instanceof StaticMethodReturnContent staticMethodReturnContent) {
                resultValue.copyWithCopySuggestedListener(type == MAP_ENTRY_GET_TYPE.VALUE ? staticMethodReturnContent.getParameters().get(1).getValue() :
                        staticMethodReturnContent.getParameters().get(0).getValue());
            } else if(content instanceof MethodReturnContentFromValue methodReturnContentFromValue) {
                // Exactly two parameters (key and value) are required; any other count fails
                // creation.
                if(methodReturnContentFromValue.getParameters().size() != 2) {
                    return false;
                }
                resultValue.copyWithCopySuggestedListener(type == MAP_ENTRY_GET_TYPE.VALUE ? methodReturnContentFromValue.getParameters().get(1).getValue() :
                        methodReturnContentFromValue.getParameters().get(0).getValue());
            } else if(content instanceof PairContent pairContent) {
                resultValue.copyWithCopySuggestedListener((type == MAP_ENTRY_GET_TYPE.KEY ? pairContent.getKey() : pairContent.getValue()));
            }
        } else {
            // The generic string lists the key and value types separated by a comma, like the
            // fallback below.
            String generics = mapEntryValue.getGenericValueType();
            if(generics == null || generics.isEmpty()) {
                generics = "java.lang.Object,java.lang.Object";
            }
            ImmutablePair<String, String> mapKeyValuePair = ClassUtil.extractMapKeyValuePairFromGenericValue(generics);
            // Unparseable generics fail creation rather than guess types.
            if(mapKeyValuePair == null) {
                return false;
            }
            ImmutablePair<String, String> typeKeyPair = ClassUtil.extractClassAndGeneric(mapKeyValuePair.getLeft());
            ImmutablePair<String, String> typeValuePair = ClassUtil.extractClassAndGeneric(mapKeyValuePair.getRight());
            Value vKey, vValue;
            // Example: for KEY with key type String and value type Integer, resultValue is typed
            // String and becomes the key, and a new Integer value gets uuid entryUuid + "Value".
            if(type == MAP_ENTRY_GET_TYPE.KEY) {
                vKey = resultValue;
                vKey.setValueType(typeKeyPair.getLeft());
                vKey.setGenericValueType(typeKeyPair.getRight());
                vValue = createValue(typeValuePair.getLeft(), typeValuePair.getRight(), mapEntryValue.getUuid() + "Value");
            } else {
                vKey = createValue(typeKeyPair.getLeft(), typeKeyPair.getRight(), mapEntryValue.getUuid() + "Key");
                vValue = resultValue;
                vValue.setValueType(typeValuePair.getLeft());
                vValue.setGenericValueType(typeValuePair.getRight());
            }
            // Once it is a PAIR, a later getKey or getValue on the same entry takes the
            // PairContent branch and reuses these Values.
            mapEntryValue.setIxnevioType(IxnevioType.PAIR);
            mapEntryValue.setContent(new PairContent(vKey, vValue));
            mapEntryValue.valueUpdated();
        }
        return true;
    }

    /**
     * The IxnevioType is derived from the class name, and the generic part is carried over
     * unchanged.
     */
    private Value createValue(String valueType, String genericValueType, String uuid) {
        return Value.builder().ixnevioType(IxnevioType.getIxnevioType(valueType)).valueType(valueType).genericValueType(genericValueType).uuid(uuid).build();
    }
}
