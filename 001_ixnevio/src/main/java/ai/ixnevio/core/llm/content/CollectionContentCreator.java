/*
 * Turns LLM output for collection types into CollectionContent. An existing CollectionContent is
 * kept as it is. Otherwise map types go through getContentForMap, which builds one PAIR value per
 * entry from separately created key and value contents. Other collections go through
 * getContentForNonMapCollection, which builds one value per element. Element types come from the
 * target's generic value type, and each element's content is made by the creator that
 * ContentCreatorFactory picks for that type, so nested collections recurse. The result is tagged
 * with TypeUtil's default implementation for the declared type.
 */
package ai.ixnevio.core.llm.content;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.PairContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.tuple.ImmutablePair;

@EqualsAndHashCode
public class CollectionContentCreator implements ContentCreator {

    @Override
    public Content createContentForResultValue(Object result, TestType testType, String variableName, Value valueOrig) {
        if (result instanceof CollectionContent collectionContent) {
            valueOrig.setContent(collectionContent);
            valueOrig.setSuggestedContent(collectionContent);
            return collectionContent;
        }

        String valueType = valueOrig.getValueType();
        String genericValueType = valueOrig.getGenericValueType();
        List<Value> valueList;

        // The declared value type alone decides which branch reads the LLM data.
        if (TypeUtil.isMap(valueType)) {
            valueList = getContentForMap(result, genericValueType, testType, valueOrig);
        } else {
            valueList = getContentForNonMapCollection(result, genericValueType, testType, valueOrig);
        }

        // The second argument is always an empty list here; the created elements go in the third.
        CollectionContent content = new CollectionContent(TypeUtil.getDefaultImplementation(valueType), List.of(), valueList);
        valueOrig.setContent(content);
        valueOrig.setSuggestedContent(content);
        return content;
    }

    /**
     * Creates values with contents for the elements of a non-map collection
     *
     * @param genericValueType generic type of the collection
     * @return created element values
     */
    private List<Value> getContentForNonMapCollection(Object result, String genericValueType, TestType testType, Value valueOrig) {
        List<Value> valueList = new ArrayList<>();

        List<Object> resultList = NestedContentUtil.getValuesFromHashMap(result);

        // With no elements or no generic type an empty list is returned, so the caller still
        // stores an empty, non-null CollectionContent.
        if (resultList.isEmpty() || genericValueType == null) {
            return valueList;
        }

        // The left part types each element, and the right part becomes that element's own generic
        // type, so a nested collection can be resolved one level further down.
        ImmutablePair<String, String> pairReturnType = ClassUtil.extractClassAndGeneric(genericValueType);

        for (int i = 0; i < resultList.size(); i++) {
            Object resultValueElements = resultList.get(i);
            IxnevioType itemIxnevioType = IxnevioType.getIxnevioType(pairReturnType.getLeft());

            Value value = Value.builder()
                    .ixnevioType(itemIxnevioType)
                    .valueType(pairReturnType.getLeft())
                    .genericValueType(pairReturnType.getRight())
                    .uuid(valueOrig.getUuid() + "-" + i)
                    .collectionUuid(valueOrig.getUuid())
                    .build();

            Content content = ContentCreatorFactory.getContentCreator(itemIxnevioType)
                    .createContentForResultValue(resultValueElements, testType, null, value);
            // An element whose creator returns null is skipped, so the list can be shorter than
            // the input while the ids keep their input positions: dropping element 1 leaves
            // "abc-0" and "abc-2".
            if (content != null) {
                value.setContent(content);
                value.setSuggestedContent(content);
                valueList.add(value);
            }
        }
        return valueList;
    }

    /**
     * Creates key/value pair values with contents for the entries of a map
     *
     * @param genericValueType generic type of the map
     * @return created pair values
     */
    private List<Value> getContentForMap(Object result, String genericValueType, TestType testType, Value valueOrig) {
        List<Value> valueList = new ArrayList<>();

        Map<Object, Object> resultMap = NestedContentUtil.getMapValueFromHashMap(result);

        // Same empty result as for other collections when there are no entries or no generic type.
        if (resultMap.isEmpty() || genericValueType == null) {
            return valueList;
        }

        // The map's generic type is split into key and value types; requireNonNull makes a null
        // split result fail here with a NullPointerException.
        ImmutablePair<String, String> keyValuePair = ClassUtil.extractMapKeyValuePairFromGenericValue(genericValueType);
        ImmutablePair<String, String> classAndGenericTypeForKey = ClassUtil.extractClassAndGeneric(Objects.requireNonNull(keyValuePair).getLeft());
        ImmutablePair<String, String> classAndGenericTypeForValue = ClassUtil.extractClassAndGeneric(keyValuePair.getRight());

        // One counter serves both keys and values and goes up twice per entry, so the first entry
        // gets "-key-0" and "-value-1" and the second gets "-key-2" and "-value-3".
        int i = 0;
        for (Map.Entry<Object, Object> entry : resultMap.entrySet()) {
            Object k = entry.getKey();
            Object v = entry.getValue();
            Value key = Value.builder()
                    .ixnevioType(IxnevioType.getIxnevioType(classAndGenericTypeForKey.getLeft()))
                    .valueType(classAndGenericTypeForKey.getLeft())
                    .genericValueType(classAndGenericTypeForKey.getRight())
                    .uuid(valueOrig.getUuid() + "-key-" + i++)
                    .collectionUuid(valueOrig.getUuid())
                    .build();

            Value value = Value.builder()
                    .ixnevioType(IxnevioType.getIxnevioType(classAndGenericTypeForValue.getLeft()))
                    .valueType(classAndGenericTypeForValue.getLeft())
                    .genericValueType(classAndGenericTypeForValue.getRight())
                    .uuid(valueOrig.getUuid() + "-value-" + i++)
                    .collectionUuid(valueOrig.getUuid())
                    .build();


            Content keyContent = ContentCreatorFactory.getContentCreator(IxnevioType.getIxnevioType(classAndGenericTypeForKey.getLeft()))
                    .createContentForResultValue(k, testType, null, key);

            Content valueContent = ContentCreatorFactory.getContentCreator(IxnevioType.getIxnevioType(classAndGenericTypeForValue.getLeft()))
                    .createContentForResultValue(v, testType, null, value);

            // Unlike the non-map path, null contents are stored as they are and the pair is added
            // anyway.
            setContents(key, keyContent);
            setContents(value, valueContent);

            // The wrapper only gets the PAIR type and a PairContent holding the key and value.
            Value pairValue = Value.builder()
                    .ixnevioType(IxnevioType.PAIR)
                    .content(new PairContent(key, value))
                    .build();

            valueList.add(pairValue);
        }
        return valueList;
    }

    private void setContents(Value value, Content content) {
        value.setContent(content);
        value.setSuggestedContent(content);
    }


}
