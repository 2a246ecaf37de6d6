/*
 * Turns an array value given by the LLM into ArrayContent. An existing ArrayContent is stored as
 * it is. Otherwise the value is read as a map-shaped nested structure and each element becomes an
 * indexed Value. Nested map elements recurse into createContentForArrayType, and leaf elements go
 * to the creator that ContentCreatorFactory picks for the leaf type. Content and suggested content
 * of the target are always set to the same object.
 */
package ai.ixnevio.core.llm.content;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.Content;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class ArrayContentCreator implements ContentCreator {

    /**
     * Drops everything from the first '[' onward and trims, so "int[][] " gives "int"; a type
     * without a bracket is returned unchanged and untrimmed.
     */
    public static String getArrayDataType(String input) {
        int indexOfOpeningBracket = input.indexOf('[');
        if (indexOfOpeningBracket != -1) {
            return input.substring(0, indexOfOpeningBracket).trim();
        }
        return input;
    }

    @Override
    public Content createContentForResultValue(Object resultValue, TestType testType, String variableName, Value valueOrig) {
        if (resultValue instanceof ArrayContent arrayContent) {
            valueOrig.setContent(arrayContent);
            valueOrig.setSuggestedContent(arrayContent);
            return arrayContent;
        }

        String arrayDataType = getArrayDataType(valueOrig.getValueType());

        Content content = createContentForArrayType(resultValue, arrayDataType, TypeUtil.arrayType(valueOrig.getValueType()), testType);

        valueOrig.setSuggestedContent(content);
        valueOrig.setContent(content);

        return content;
    }

    /**
     * arrayDataType stays the leaf element type, while arrayType, the element type of this level,
     * loses one "[]" at each nesting level. For int[][][], the top call passes "int" and
     * "int[][]", so each inner array value is typed "int[][]" and its own elements "int[]".
     */
    public Content createContentForArrayType(Object resultValue, String arrayDataType, String arrayType, TestType testType) {
        List<Object> resultList = NestedContentUtil.getValuesFromHashMap(resultValue);
        // Keys 0, 1, 2 follow the input order, so ArrayContent can read the elements back by
        // position.
        Map<Integer, Value> indexToValueMap = new TreeMap<>();
        int index = 0;
        for (Object resultValueElements : resultList) {
            Value value;
            Content content;
            // Nested arrays are handled recursively
            if (resultValueElements instanceof HashMap) {
                value = new Value(IxnevioType.ARRAY, arrayType);
                content = createContentForArrayType(resultValueElements, arrayDataType, TypeUtil.arrayType(arrayType), testType);
            } else {
                // Leaf elements always use the leaf type, for example "int" at every depth of an
                // int[][][].
                value = new Value(IxnevioType.getIxnevioType(arrayDataType), arrayDataType);
                // Elements have no variable name of their own, so null is passed.
                content = ContentCreatorFactory.getContentCreator(IxnevioType.getIxnevioType(arrayDataType))
                        .createContentForResultValue(resultValueElements, testType, null, value);
            }
            value.setContent(content);
            value.setSuggestedContent(content);
            indexToValueMap.put(index++, value);
        }
        return new ArrayContent(indexToValueMap);
    }
}
