/*
 * Builds collection content for list-like and map types from a HashMap result. List elements and
 * map entries are each sent back through ContentCreatorFactory by their element type, so nested
 * generics recurse into the matching creator. Map entries become PAIR values that hold a key value
 * and a value value. Each created value gets the same content as both its content and its
 * suggested content.
 */
package ai.ixnevio.core.llm.content;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.PairContent;

import java.util.ArrayList;
import java.util.List;

public class CollectionContentCreator implements ContentCreator {

    @Override
    public Content createContentForResultValue(
            Object resultValueForVariable,
            String variableType,
            String genericValueType,
            ClassLoader provider
    ) {

        List<Value> values;
        var typeUtil = new TypeUtil(provider);
        // The variable type decides the shape; genericValueType carries the element type for a
        // list, or the key and value types for a map.
        if (typeUtil.isMap(variableType)) {
            values = createMapPairValues(resultValueForVariable, genericValueType, provider);
        } else {
            values = createListValues(resultValueForVariable, genericValueType, provider);
        }
        // The collection is typed with the default implementation that TypeUtil picks for the
        // declared type.
        return new CollectionContent(TypeUtil.getDefaultImplementation(variableType), List.of(), values);
    }

    /**
     * The variableType parameter here receives the element type, not the collection type.
     */
    private List<Value> createListValues(Object resultValueForVariable, String variableType, ClassLoader provider) {
        var values = new ArrayList<Value>();
        var genericValues = ResultValueUtil.flattenValues(resultValueForVariable);
        var classAndGenericPair = ClassUtil.extractClassAndGeneric(variableType);
        for (var genericValue : genericValues) {
            Content content;
            Value contentValue;
            // A non-null generic part means the element is itself generic, e.g. a list of lists:
            // the element's class picks the creator, and the generic part is passed on and also
            // recorded on the value.
            if (classAndGenericPair.getRight() != null) {
                content = ContentCreatorFactory
                        .createCreator(IxnevioType.getIxnevioType(provider, classAndGenericPair.getLeft()))
                        .createContentForResultValue(
                                genericValue,
                                classAndGenericPair.getLeft(),
                                classAndGenericPair.getRight(),
                                provider
                        );
                contentValue = new Value(IxnevioType.getIxnevioType(provider, classAndGenericPair.getLeft()), classAndGenericPair.getLeft());
                contentValue.setGenericValueType(classAndGenericPair.getRight());
            } else {
                // A plain element type goes straight to its creator with no generic type.
                content = ContentCreatorFactory
                        .createCreator(IxnevioType.getIxnevioType(provider, variableType))
                        .createContentForResultValue(genericValue, variableType, null, provider);
                contentValue = new Value(IxnevioType.getIxnevioType(provider, variableType), variableType);
            }
            applyContent(contentValue, content);
            values.add(contentValue);
        }
        return values;
    }

    private List<Value> createMapPairValues(Object resultValueForVariable,
                                            String variableType,
                                            ClassLoader provider) {
        var values = new ArrayList<Value>();

        // Keys arrive wrapped as {key=k}; for a basic key type the basic creator reads the
        // wrapper's only value, so k itself is converted.
        var pairValues = ResultValueUtil.wrapMapKeys(resultValueForVariable);

        // The generic value is split into key and value type strings, and each of these is split
        // again into class and generic part so that nested generics are passed down.
        var pairTypes = ClassUtil.extractMapKeyValuePairFromGenericValue(variableType);
        var keyType = ClassUtil.extractClassAndGeneric(pairTypes.getLeft());
        var valueType = ClassUtil.extractClassAndGeneric(pairTypes.getRight());
        // Entries are visited in the wrapped map's iteration order, which need not match the order
        // of the original result.
        pairValues.forEach((key, value) -> {
            var keyContent = ContentCreatorFactory
                    .createCreator(IxnevioType.getIxnevioType(provider, keyType.getLeft()))
                    .createContentForResultValue(key, keyType.getLeft(), keyType.getRight(), provider);
            var valueContent = ContentCreatorFactory
                    .createCreator(IxnevioType.getIxnevioType(provider, valueType.getLeft()))
                    .createContentForResultValue(value, valueType.getLeft(), valueType.getRight(), provider);

            var keyValue = new Value(IxnevioType.getIxnevioType(provider, keyType.getLeft()), keyContent, keyType.getLeft(), keyType.getRight());
            var valueValue = new Value(IxnevioType.getIxnevioType(provider, valueType.getLeft()), valueContent, valueType.getLeft(), valueType.getRight());
            applyContent(keyValue, keyContent);
            applyContent(valueValue, valueContent);

            values.add(Value
                    .builder()
                    .ixnevioType(IxnevioType.PAIR)
                    .content(new PairContent(keyValue, valueValue))
                    .build());
        });

        return values;
    }

    /**
     * Keeps content and suggested content identical for every value this class creates.
     */
    private void applyContent(Value value, Content content) {
        value.setContent(content);
        value.setSuggestedContent(content);
    }

}
