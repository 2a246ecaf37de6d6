/*
 * Resolves Map.Entry getKey or getValue into the output value. An entry with known content, actual
 * or suggested, supplies the requested side directly, either from the two call parameters of a
 * method-return content or from a pair. An entry without content is turned into a fresh pair built
 * from its generic key and value types. The output takes the requested side and a new placeholder
 * takes the other, so the output becomes part of the entry.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class MapEntryGetKeyGetValueExpressionCreator implements ExpressionCreator {
    private final Value mapEntry;
    private final Value output;
    /**
     * Selects which side of the entry is copied into, or bound to, the output.
     */
    private final MAP_ENTRY_GET_TYPE entryGetType;

    public enum MAP_ENTRY_GET_TYPE{
        KEY, VALUE
    }

    public MapEntryGetKeyGetValueExpressionCreator(Value mapEntry, Value output, MAP_ENTRY_GET_TYPE entryGetType) {
        this.mapEntry = mapEntry;
        this.output = output;
        this.entryGetType = entryGetType;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        if (mapEntry == null) return false;
        // Actual content takes precedence; suggested content is the fallback.
        Content content = mapEntry.getContent() == null? mapEntry.getSuggestedContent() : mapEntry.getContent();
        // Content of any other type matches none of the branches, leaving output unchanged while
        // still returning true.
        if (content != null) {
            if (content instanceof StaticMethodReturnContent) {
                StaticMethodReturnContent staticMethodReturnContent = (StaticMethodReturnContent) content;
                // For method-return contents the first parameter is taken as the key and the
                // second as the value.
                output.copyWithCopySuggestedListener(classLoader,
                        entryGetType == MAP_ENTRY_GET_TYPE.VALUE ?
                                staticMethodReturnContent.getParameters().get(1).getValue() :
                                staticMethodReturnContent.getParameters().get(0).getValue());
            }
            else if (content instanceof MethodReturnContentFromValue) {
                MethodReturnContentFromValue methodReturnContentDefault = (MethodReturnContentFromValue) content;
                output.copyWithCopySuggestedListener(classLoader,
                        entryGetType == MAP_ENTRY_GET_TYPE.VALUE ?
                                methodReturnContentDefault.getParameters().get(1).getValue() :
                                methodReturnContentDefault.getParameters().get(0).getValue());
            }
            else if (content instanceof PairContent) {
                PairContent pairContent = (PairContent) content;
                output.copyWithCopySuggestedListener(classLoader,
                        entryGetType == MAP_ENTRY_GET_TYPE.KEY ? pairContent.getKey() : pairContent.getValue());
            }
        }
        else {
            String genericValueType = mapEntry.getGenericValueType();
            // Without a generic type there is nothing to split into key and value types, so the
            // step fails.
            if (genericValueType == null || genericValueType.isEmpty()) return false;
            ImmutablePair<String, String> classAndGenericValues =
                    ClassUtil.extractMapKeyValuePairFromGenericValue(genericValueType);
            if (classAndGenericValues == null) return false;
            ImmutablePair<String, String> keyClassAndGenericValue =
                    ClassUtil.extractClassAndGeneric(classAndGenericValues.getLeft());
            ImmutablePair<String, String> valueClassAndGenericValue =
                    ClassUtil.extractClassAndGeneric(classAndGenericValues.getRight());
            Value input;
            Value newOutput;
            // For getKey the output is retyped as the key, and a new value is created with the
            // entry's uuid plus "Value". For an entry with uuid e1 that placeholder is e1Value.
            if (entryGetType == MAP_ENTRY_GET_TYPE.KEY) {
                input = output;
                input.setValueType(classLoader, keyClassAndGenericValue.getLeft());
                input.setGenericValueType(keyClassAndGenericValue.getRight());
                newOutput = createEntryValue(classLoader, valueClassAndGenericValue.getLeft(), valueClassAndGenericValue.getRight(), mapEntry.getUuid()+"Value");
            }
            else {
                input = createEntryValue(classLoader,
                        keyClassAndGenericValue.getLeft(),
                        keyClassAndGenericValue.getRight(),
                        mapEntry.getUuid()+"Key");
                newOutput = output;
                newOutput.setValueType(classLoader, valueClassAndGenericValue.getLeft());
                newOutput.setGenericValueType(valueClassAndGenericValue.getRight());
            }
            // The entry becomes a pair whose key and value are these two values, so a later getKey
            // or getValue on it takes the PairContent branch above.
            mapEntry.setIxnevioType(IxnevioType.PAIR);
            mapEntry.setContent(new PairContent(input, newOutput));
            mapEntry.valueUpdated();
        }
        return true;
    }

    /**
     * Builds a placeholder with type information and uuid but no content, leaving its value open.
     */
    private Value createEntryValue(ClassLoader classLoader, String type, String genericType, String uuid) {
        return Value.builder()
                .ixnevioType(IxnevioType.getIxnevioType(classLoader, type))
                .valueType(type)
                .genericValueType(genericType)
                .uuid(uuid)
                .build();
    }
}
