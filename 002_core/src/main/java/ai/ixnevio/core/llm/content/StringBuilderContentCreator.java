/*
 * Turns a map result into string-builder content: each flattened value becomes a BASIC
 * java.lang.String value whose content and suggested content are the same converted string, in the
 * map's iteration order.
 */
package ai.ixnevio.core.llm.content;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.StringBuilderContent;

import java.util.ArrayList;

public class StringBuilderContentCreator implements ContentCreator {

    @Override
    public Content createContentForResultValue(Object resultValueForVariable, String variableType, String genericValueType, ClassLoader provider) {
        var values = new ArrayList<Value>();
        var extractedValues = ResultValueUtil.flattenValues(resultValueForVariable);
        for (var extractedValue : extractedValues) {
            // The declared variable and generic types are not used; every piece is converted as a
            // String.
            var content = ContentCreatorFactory
                    .createCreator(IxnevioType.BASIC)
                    .createContentForResultValue(extractedValue, "java.lang.String", null, provider);
            var value = new Value(IxnevioType.BASIC, "java.lang.String");
            value.setContent(content);
            value.setSuggestedContent(content);
            values.add(value);
        }
        return new StringBuilderContent(values);
    }
}
