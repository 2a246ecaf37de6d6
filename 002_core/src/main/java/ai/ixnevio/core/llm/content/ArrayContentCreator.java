/*
 * Builds array content from a nested map result, where each level of HashMap nesting becomes one
 * array dimension and the leaves go to the creator for the array's component type. The type string
 * is cut at brackets to find the component type and, for each level, the element type.
 */
package ai.ixnevio.core.llm.content;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.Content;

import java.util.HashMap;
import java.util.TreeMap;

public class ArrayContentCreator implements ContentCreator {
    /**
     * Cuts at the first '[', so "int[][]" gives "int".
     */
    public static String removeBrackets(String input) {
        int index = input.indexOf('[');
        if (index != -1) {
            return input.substring(0, index).trim();
        }
        return input;
    }

    @Override
    public Content createContentForResultValue(
            Object resultValueForVariable,
            String variableType,
            String genericValueType,
            ClassLoader provider
    ) {
        // The component type goes in as element type and the type of the outer elements as generic
        // type. The generic type then loses one "[]" per nesting level.
        var component = removeBrackets(variableType);
        // For "int[][]" this passes component "int" and outer element type "int[]"; the incoming
        // genericValueType is not used.
        return createArrayContent(
                resultValueForVariable,
                component,
                removeLastBrackets(variableType),
                provider
        );
    }

    /**
     * Drops only the last bracket pair, so "int[][]" gives "int[]".
     */
    private static String removeLastBrackets(String input) {
        int index = input.lastIndexOf('[');
        return index != -1 ? input.substring(0, index).trim() : input;
    }

    public Content createArrayContent(
            Object resultValueForVariable,
            String variableType,
            String genericValueType,
            ClassLoader provider
    ) {
        var contentValues = new TreeMap<Integer, Value>();
        var values = ResultValueUtil.flattenValues(resultValueForVariable);
        var index = 0;
        for (var value : values) {
            Content content;
            Value contentValue;
            // A nested map is another dimension: the method recurses with the element type one
            // level shorter, e.g. "int[]" to "int", and the element becomes an ARRAY value typed
            // with the current element type.
            if (value instanceof HashMap) {
                content = createArrayContent(value, variableType, removeLastBrackets(genericValueType),provider);
                contentValue = new Value(IxnevioType.ARRAY, genericValueType);
            } else {
                content = ContentCreatorFactory
                        .createCreator(IxnevioType.getIxnevioType(provider, variableType))
                        .createContentForResultValue(value, variableType, null, provider);
                contentValue = new Value(IxnevioType.getIxnevioType(provider, variableType), variableType);
            }
            contentValue.setContent(content);
            contentValue.setSuggestedContent(content);
            // Keys run from 0 in flattened order, so a list value inside the map takes several
            // slots.
            contentValues.put(index++, contentValue);
        }

        return new ArrayContent(contentValues);
    }
}
